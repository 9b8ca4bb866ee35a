/*
 * Models a CarbCam-tagged Nightscout treatment together with the meal data parsed from its notes
 * and its local upload status. fromTreatment keeps a treatment only if its notes start with the
 * CarbCam tag, it has an id, and it has a positive timestamp. It then hands the whole notes string
 * to SharedMealNoteParser and copies the parsed fields into a new meal. nsPending is derived from
 * nsUploaded.
 */
package de.be10.carbcam.shared.api

import de.be10.carbcam.shared.util.SharedMealNoteParser
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.parseNsIsoToMs

/**
 * Domain representation of a CarbCam-tagged treatment as it lives in Nightscout.
 */
data class CarbCamMeal(
    val nsId: String,
    val createdAtMs: Long,
    val rawNotes: String,
    val foods: List<FoodItem>,
    val aiCarbs: Int,
    val userCarbs: Int?,
    val gi: Int?,
    val kcal: Int?,
    val fpeCarbsG: Int?,
    val fpeDelayMin: Int?,
    val fpeCarbsGAi: Int? = null,  // KH des FPE-Abschnitts
    val totalFatG: Int? = null,    // Makros
    val totalProteinG: Int? = null,
    val photoFilenames: List<String>,
    val entryId: String? = null,
    val latitude: Double? = null,   // optionaler GPS-Tag
    val longitude: Double? = null,
    val locationName: String? = null,
    val userNote: String? = null,   // optionale Freitext-Notiz des Nutzers
    val groupId: String? = null,    // Gruppen-Pairing
    /**
     * null = Upload-Status ungeklärt.
     * false = nicht in NS → [nsPending].
     * true = in NS.
     */
    val nsUploaded: Boolean? = null,
    val nsLastError: String? = null,
    val nsHttpStatus: Int? = null,  // letzter NS-HTTP-Code
    val nsLastTryMs: Long? = null,  // Zeitpunkt des letzten NS-Versuchs
    val nsRetryCount: Int? = null,  // Anzahl der Upload-Versuche
) {
    /**
     * Only an explicit false counts as pending; null, the unresolved state, does not.
     */
    val nsPending: Boolean get() = nsUploaded == false

    companion object {
        fun fromTreatment(t: NsTreatment): CarbCamMeal? {
            val notes = t.notes ?: return null
            // Only the trimmed text before the first " | " separator is checked against the tag,
            // so a tag appearing later in the notes does not qualify.
            if (!SharedNsConstants.isCarbCamTreatment(notes.split(" | ").firstOrNull()?.trim() ?: "")) {
                return null
            }
            val nsId = t._id ?: return null
            // The numeric date wins, and created_at is parsed only when date is null; a treatment
            // with neither, or with a timestamp of zero or below, is dropped.
            val createdAt = t.date ?: parseNsIsoToMs(t.created_at) ?: return null
            if (createdAt <= 0L) return null

            val parsed = SharedMealNoteParser.parse(notes)

            // Every rebuilt food gets MEDIUM confidence whatever the parser returned, and the ns
            // upload-status fields keep their null defaults, so nsPending is false here.
            return CarbCamMeal(
                nsId = nsId,
                createdAtMs = createdAt,
                rawNotes = notes,
                foods = parsed.foods.map { f ->
                    FoodItem(
                        name = f.name,
                        portionG = f.portionG,
                        carbsG = f.carbsG,
                        confidence = Confidence.MEDIUM,
                        category = f.category,
                    )
                },
                aiCarbs = parsed.aiCarbs,
                userCarbs = parsed.userCarbs,
                gi = parsed.gi,
                kcal = parsed.kcal,
                fpeCarbsG = parsed.fpeCarbsG,
                fpeDelayMin = parsed.fpeDelayMin,
                fpeCarbsGAi = parsed.fpeCarbsGAi,
                totalFatG = parsed.totalFatG,
                totalProteinG = parsed.totalProteinG,
                photoFilenames = parsed.photoFilenames,
                entryId = parsed.entryId,
                latitude = parsed.latitude,
                longitude = parsed.longitude,
                locationName = parsed.locationName,
                userNote = parsed.userNote,
                groupId = parsed.groupId,
            )
        }
    }
}
