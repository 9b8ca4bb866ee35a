package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.NsBasalEntry
import de.be10.carbcam.shared.api.NsProfileStore
import de.be10.carbcam.shared.api.NsTreatment
import kotlinx.serialization.json.Json

/**
 * The basal schedule that was active at a given time, taken from Nightscout profile treatments.
 * Empty when no profile treatment before that time carries a readable profile.
 */
data class SharedBasalProfile(
    val basal: List<NsBasalEntry> = emptyList(),
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** The newest treatment with a `profileJson` at or before [beforeMs] wins. */
        fun fromTreatments(treatments: List<NsTreatment>, beforeMs: Long): SharedBasalProfile {
            val latest = treatments
                .filter { it.profileJson != null }
                .mapNotNull { t -> (t.date ?: parseNsIsoToMs(t.created_at))?.takeIf { it <= beforeMs }?.let { it to t } }
                .maxByOrNull { it.first }?.second ?: return SharedBasalProfile()
            val store = runCatching {
                json.decodeFromString(NsProfileStore.serializer(), latest.profileJson!!)
            }.getOrNull()
            return SharedBasalProfile(store?.basal.orEmpty())
        }
    }
}
