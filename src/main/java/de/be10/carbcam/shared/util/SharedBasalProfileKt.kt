@file:JvmName("SharedBasalProfileKt")

package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.NsTreatment

/**
 * Builds a [SharedBasalProfile] from raw NS profile store treatments.
 *
 * Implementation lives in [SharedBasalProfile.fromTreatments].
 *
 * @param treatments All NsTreatment entries of type Profile (may contain multiple).
 * @param beforeMs   Timestamp in epoch milliseconds.
 */
fun parseSharedBasalProfileFromTreatments(
    treatments: List<NsTreatment>,
    beforeMs: Long,
): SharedBasalProfile = SharedBasalProfile.fromTreatments(treatments, beforeMs)

/**
 * Parse ISO 8601 timestamp to epoch milliseconds.
 */
private fun parseIsoMsLocal(iso: String?): Long? {
    // Null or blank input, and input that fails both parse attempts, yields null.
    if (iso == null || iso.isBlank()) return null
    return runCatching { kotlinx.datetime.Instant.parse(iso).toEpochMilliseconds() }.getOrNull()
        ?: runCatching {
            // Fallback: Leerzeichen als Trenner erlauben, fehlende Zeitzone als UTC ergänzen
            var s = iso.trim().replace(' ', 'T')
            // Adds Z only when no zone marker is present. A '-' in the first 10 characters is part
            // of the date, so only a later '-' counts as a negative offset.
            if (!s.contains('Z') && !s.contains('+')) {
                val after = s.substring(minOf(10, s.length))
                if (!after.contains('-')) s += "Z"
            }
            kotlinx.datetime.Instant.parse(s).toEpochMilliseconds()
        }.getOrNull()
}
