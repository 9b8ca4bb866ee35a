/*
 * Turns the pipe-separated notes string of a treatment into a SharedParsedNote. HTML entities are
 * decoded, the text is split on "|", and a leading segment that SharedNsConstants recognises as a
 * brand marker is skipped. Each remaining segment goes to a field by its prefix, and segments with
 * no known prefix are scanned for food entries. For most fields a later segment of the same kind
 * overwrites an earlier one, while photos and foods accumulate across segments. Every value lives
 * in locals of parse, so the object holds no state between calls.
 */
package de.be10.carbcam.shared.util

/**
 * Parses the CarbCam-specific `notes` string of a Nightscout carbs treatment back into structured fields:
 *   photos:, eid:, grp:, loc:, KI:/User:/Diff:, FPE:/KIFPE:, GI:, KCAL:, FAT:, PROTEIN:, note:, + food entries.
 */
object SharedMealNoteParser {

    fun parse(rawNotes: String): SharedParsedNote {
        val unescaped = unescapeHtml(rawNotes)
        val parts = unescaped.split("|").map { it.trim() }

        // Only the first part is checked for the brand, so a brand marker anywhere else falls
        // through to food parsing.
        val hasBrand = parts.isNotEmpty() && isBrand(parts[0])
        val firstFoodIdx = if (hasBrand) 1 else 0

        var aiCarbs = 0
        var userCarbs: Int? = null
        var glycemicIndex: Int? = null
        var totalKcal: Int? = null
        var totalFat: Int? = null
        var totalProtein: Int? = null
        var fpeCarbG: Int? = null
        var fpeDelayMinutes: Int? = null
        var fpeCarbGAi: Int? = null
        val photoIds = mutableListOf<String>()
        val foodItems = mutableListOf<SharedParsedFood>()
        var entryId: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var locationName: String? = null
        var userNote: String? = null
        var groupId: String? = null

        for (i in firstFoodIdx until parts.size) {
            val segment = parts[i].trim()
            // Empty segments, such as those from "||" or a trailing pipe, are skipped.
            if (segment.isEmpty()) continue
            when {
                segment.startsWith("KI:") -> {
                    // A KI: segment may carry User: inline. For "KI:45 User:50", extractInt stops
                    // at the space and gives 45, and the text after "User:" gives 50. A KI: with
                    // no readable number sets 0.
                    aiCarbs = extractInt(segment, "KI:") ?: 0
                    extractAfter(segment, "User:")?.let { userCarbs = parseIntFromNumeric(it) }
                }
                segment.startsWith("User:") -> userCarbs = extractInt(segment, "User:")
                // Diff: is matched only so that it is neither stored nor read as food.
                segment.startsWith("Diff:") -> {}
                segment.startsWith("GI:") -> glycemicIndex = extractInt(segment, "GI:")
                segment.startsWith("KCAL:") -> totalKcal = extractInt(segment, "KCAL:")
                segment.startsWith("FAT:") -> totalFat = extractInt(segment, "FAT:")
                segment.startsWith("PROTEIN:") -> totalProtein = extractInt(segment, "PROTEIN:")
                // PROTEIN: and PROT: share one field, so whichever appears later wins.
                segment.startsWith("PROT:") -> totalProtein = extractInt(segment, "PROT:")
                segment.startsWith("FPE:") -> {
                    val (g, m) = parseFpe(segment.removePrefix("FPE:"))
                    fpeCarbG = g
                    fpeDelayMinutes = m
                }
                segment.startsWith("KIFPE:") -> fpeCarbGAi = extractInt(segment, "KIFPE:")
                segment.startsWith("photos:") -> {
                    val raw = segment.removePrefix("photos:")
                    // Photo IDs are added from every photos: segment, and duplicates are removed
                    // only when the result is built.
                    photoIds.addAll(raw.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                }
                // An empty ID becomes null rather than an empty string.
                segment.startsWith("eid:") -> entryId = segment.removePrefix("eid:").trim().lowercase().ifEmpty { null }
                // The note is trimmed and then cut to 50 characters.
                segment.startsWith("note:") -> userNote = segment.removePrefix("note:").trim().take(50).ifEmpty { null }
                segment.startsWith("grp:") -> groupId = segment.removePrefix("grp:").trim().ifEmpty { null }
                // The format is "coords;name", and the name is everything after the first
                // semicolon. A loc: segment with unusable coordinates sets both coordinates to
                // null, even if an earlier loc: had set them.
                segment.startsWith("loc:") -> {
                    val locStr = segment.removePrefix("loc:").trim()
                    val semiIdx = locStr.indexOf(';')
                    val coordPart = if (semiIdx >= 0) locStr.substring(0, semiIdx) else locStr
                    locationName = if (semiIdx >= 0) locStr.substring(semiIdx + 1).trim().ifEmpty { null } else null
                    val parsed = parseLocCoords(coordPart)
                    latitude = parsed?.first
                    longitude = parsed?.second
                }
                else -> foodItems.addAll(parseFoods(segment))
            }
        }

        // A zero here covers both a missing KI: and an explicit KI:0. For example, foods with 30 g
        // and 15 g of carbs give aiCarbs 45.
        if (aiCarbs == 0 && foodItems.isNotEmpty()) {
            aiCarbs = foodItems.sumOf { it.carbsG }
        }

        // The arguments are positional, so their order must match the SharedParsedNote
        // constructor.
        return SharedParsedNote(
            foodItems,
            aiCarbs,
            userCarbs,
            glycemicIndex,
            totalKcal,
            totalFat,
            totalProtein,
            fpeCarbG,
            fpeDelayMinutes,
            fpeCarbGAi,
            photoIds.distinct(),
            entryId,
            latitude,
            longitude,
            locationName,
            userNote,
            groupId
        )
    }

    private fun isBrand(s: String): Boolean = SharedNsConstants.isCarbCamTreatment(s)

    private fun unescapeHtml(input: String): String {
        if (!input.contains('&')) return input
        // "&amp;" is decoded last, so "&amp;gt;" becomes "&gt;" and is not decoded twice into ">".
        return input.replace("&gt;", ">")
            .replace("&lt;", "<")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }

    private fun parseLocCoords(coordPart: String): Pair<Double, Double>? {
        // "52,5,13,4" gives four tokens and becomes 52.5, 13.4. For "52,5,13.4" the first
        // three-token attempt succeeds. For "52.5,13,4" that attempt yields "52.5.13", which is
        // null, so the second attempt gives 52.5, 13.4.
        val tokens = coordPart.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // 3 or 4 tokens: decimal commas were used, so rejoin integer and fraction parts
        return when (tokens.size) {
            2 -> parseLocCoordsValid(tokens[0].toDoubleOrNull(), tokens[1].toDoubleOrNull())
            3 -> parseLocCoordsValid("${tokens[0]}.${tokens[1]}".toDoubleOrNull(), tokens[2].toDoubleOrNull())
                ?: parseLocCoordsValid(tokens[0].toDoubleOrNull(), "${tokens[1]}.${tokens[2]}".toDoubleOrNull())
            4 -> parseLocCoordsValid("${tokens[0]}.${tokens[1]}".toDoubleOrNull(), "${tokens[2]}.${tokens[3]}".toDoubleOrNull())
            else -> null
        }
    }

    private fun parseLocCoordsValid(lat: Double?, lng: Double?): Pair<Double, Double>? {
        if (lat == null || lng == null) return null
        // Values outside the valid latitude and longitude ranges reject the whole pair.
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null
        return lat to lng
    }

    private fun parseFoods(segment: String): List<SharedParsedFood> {
        if (segment.isBlank()) return emptyList()
        // The pattern matches a name, grams, an arrow (->, → or =>), carbs, and an optional
        // @category. "Rice 150g->40g@grain" gives "Rice", 150, 40, "grain". Several entries in one
        // segment are all found, and the leading dash and comma are stripped from each name.
        val pattern = Regex("""([^|]*?)\s*(\d+)g\s*(?:->|→|=>)\s*(\d+)g(?:@([^|\s]+))?""")
        return pattern.findAll(segment).map { match ->
            val nameRaw = match.groupValues[1].trim().removePrefix("-").trim().trimStart(',', ' ')
                .trim()
            // \d+ always captures digits, so the fallback applies only when the number overflows
            // Int.
            val grams = match.groupValues[2].toIntOrNull() ?: 100
            val carbsG = match.groupValues[3].toIntOrNull() ?: 0
            val catRaw = match.groupValues[4].trim()
            val cat = catRaw.ifEmpty { null }
            SharedParsedFood(nameRaw, grams, carbsG, cat)
        }.toList()
    }

    /**
     * "30g@180min" gives (30, 180), and "2.5be@3h" gives (30, 180), with toInt truncating any
     * fraction. Any other form gives (null, null).
     */
    private fun parseFpe(s: String): Pair<Int?, Int?> {
        Regex("""^(\d+)g@(\d+)min""").find(s)?.let {
            return it.groupValues[1].toIntOrNull() to it.groupValues[2].toIntOrNull()
        }
        Regex("""^(\d+(?:\.\d+)?)be@(\d+(?:\.\d+)?)h""").find(s)?.let {
            val be = it.groupValues[1].toDoubleOrNull() ?: return null to null
            val h = it.groupValues[2].toDoubleOrNull() ?: return null to null
            return (be * 12).toInt() to (h * 60).toInt()
        }
        return null to null
    }

    private fun extractInt(s: String, prefix: String): Int? {
        val idx = s.indexOf(prefix)
        if (idx < 0) return null
        val rest = s.substring(idx + prefix.length)
        // The number is taken right after the prefix with no trimming, so "GI: 55" gives null. A
        // stray minus sign such as "4-5" fails in toIntOrNull.
        val numEnd = rest.indexOfFirst { !it.isDigit() && it != '-' }.let { if (it < 0) rest.length else it }
        return rest.substring(0, numEnd).toIntOrNull()
    }

    private fun extractAfter(s: String, marker: String): String? {
        val idx = s.indexOf(marker)
        if (idx < 0) return null
        return s.substring(idx + marker.length)
    }

    /**
     * Unlike extractInt, leading spaces are trimmed, so "User: 50" still gives 50.
     */
    private fun parseIntFromNumeric(s: String): Int? {
        val trimmed = s.trim()
        val numEnd = trimmed.indexOfFirst { !it.isDigit() && it != '-' }.let { if (it < 0) trimmed.length else it }
        return trimmed.substring(0, numEnd).toIntOrNull()
    }
}
