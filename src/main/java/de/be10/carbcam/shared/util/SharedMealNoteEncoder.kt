/*
 * Builds a one-line meal note: a fixed prefix, then one segment per food, then metadata tokens,
 * with " | " between segments. Optional values that are null, non-positive or empty are left out.
 * withUserNote later splits such a string on " | " and rewrites only the note: segment, which is
 * why user text has "|" replaced. formatCoord writes coordinates with a dot and six decimals
 * whatever the locale.
 */
package de.be10.carbcam.shared.util

object SharedMealNoteEncoder {

    fun buildNote(
        foods: List<NoteEncoderFoodInput>,
        aiCarbs: Int = foods.sumOf { it.carbsG },
        userCarbs: Int? = null,
        gi: Int? = null,
        kcal: Int? = null,
        fat: Int? = null,
        protein: Int? = null,
        fpe: NoteEncoderFpeInput? = null,
        aiFpeCarbsG: Int? = null,
        photos: List<String> = emptyList(),
        entryId: String? = null,
        location: NoteEncoderLocationInput? = null,
        userNote: String? = null,
        groupId: String? = null
    ): String {
        // Each food becomes "name portiong->carbsg", for example "Apple 150g->20g", with
        // "@category" added only when the trimmed category is non-empty.
        val foodStr = foods.joinToString(" | ") { f ->
            val base = "${f.name} ${f.portionG}g->${f.carbsG}g"
            val categoryTag = f.category?.trim()?.takeIf { it.isNotEmpty() }?.let { "@$it" }.orEmpty()
            "$base$categoryTag"
        }
        var meta = "KI:${aiCarbs}g"
        if (userCarbs != null) {
            // The difference is signed: user 45 and AI 50 give Diff:-5g.
            val diff = userCarbs - aiCarbs
            meta += " User:${userCarbs}g Diff:${diff}g"
        }
        if (gi != null && gi > 0) meta += " | GI:$gi"
        if (kcal != null && kcal > 0) meta += " | KCAL:$kcal"
        if (fat != null && fat > 0) meta += " | FAT:${fat}g"
        if (protein != null && protein > 0) meta += " | PROTEIN:${protein}g"
        if (fpe != null && fpe.carbsG > 0) {
            meta += " | FPE:${fpe.carbsG}g@${fpe.delayMin}min"
            // KIFPE appears only inside the FPE branch and only when the AI value differs from the
            // final FPE carbs.
            if (aiFpeCarbsG != null && aiFpeCarbsG != fpe.carbsG) {
                meta += " | KIFPE:${aiFpeCarbsG}g"
            }
        }
        if (photos.isNotEmpty()) {
            val photoList = photos.joinToString(",")
            meta += " | photos:$photoList"
        }
        if (!entryId.isNullOrEmpty()) meta += " | eid:$entryId"
        if (location != null) {
            // ";" separates the coordinates from the name and "|" separates segments, so both are
            // swapped out of the name.
            val safeName = (location.name ?: "").replace(";", ",").replace("|", "/")
            meta += " | loc:${formatCoord(location.latitude)},${formatCoord(location.longitude)};$safeName"
        }
        // Optionale User-Notiz. Wird sanitisiert, Delimiter `|` durch `/`
        // ersetzt und auf 50 Zeichen gekuerzt. Leere Notizen werden nicht serialisiert.
        if (userNote != null) {
            val noteClean = userNote.trim().replace("|", "/").take(50)
            if (noteClean.isNotEmpty()) meta += " | note:$noteClean"
        }
        if (groupId != null) {
            // Unlike the note, the group ID drops "|" and all whitespace instead of replacing
            // them.
            val groupClean = groupId.replace("|", "").filterNot { it.isWhitespace() }
            if (groupClean.isNotEmpty()) meta += " | grp:$groupClean"
        }
        return "de.be10.carbcam | $foodStr | $meta"
    }

    /**
     * Liefert die uebergebenen Raw-Notes mit einem aktuellen User-Notiz-Stueck.
     * Bestehende `note:`-Stuecke werden ersetzt oder entfernt. Strukturelle Stuecke
     * (`de.be10.carbcam`, `KI:`, `eid:` usw.) bleiben unangetastet.
     */
    fun withUserNote(rawNotes: String, note: String?): String {
        // This is the same cleanup as in buildNote; a null or blank note becomes null, which
        // removes any existing note segment and adds none.
        val clean = note?.trim()?.replace("|", "/")?.take(50)?.takeIf { it.isNotEmpty() }
        // Bestehende Stuecke filtern: behalte alles, was nicht "note:..." ist.
        val kept = rawNotes.split(" | ").filterNot { it.trim().startsWith("note:") }
        val joined = kept.joinToString(" | ")
        return if (clean == null) joined else "$joined | note:$clean"
    }

    // Koordinate mit Komma/Punkt-Nummernsystem-unabhaengig formatieren
    private fun formatCoord(value: Double): String {
        val sign = if (value < 0) "-" else ""
        val abs = if (value < 0) -value else value
        val int = abs.toLong()
        // Rounds the fraction to six digits; if rounding reaches 1_000_000 the whole part carries,
        // so 2.9999996 gives "3.000000".
        val frac = ((abs - int) * 1_000_000 + 0.5).toLong().let { if (it >= 1_000_000) { return "$sign${int + 1}.000000" } else it }
        // The padding keeps leading zeros, so 0.05 gives fraction 50000 and the result "0.050000".
        return "$sign$int.${frac.toString().padStart(6, '0')}"
    }
}
