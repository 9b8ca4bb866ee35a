package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.extractNsProfileFromTreatments
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    suspend fun fetchHistoricalProfile(mealMs: Long): SharedNsProfile? {
        val settings = settingsStore.data.first()
        // Returns null without trying the fallback when Nightscout is not configured.
        if (!settings.isConfigured) return null
        val c = credentials()
        val switches = if (!c.isV3) {
            // Latest profile switch within the 180 days before the meal.
            val fromIso = isoFormat(mealMs - TimeUnit.DAYS.toMillis(180))
            val toIso = isoFormat(mealMs)
            val url = "${c.baseUrl}/api/v1/treatments.json?find[eventType]=Profile Switch" +
                "&find[created_at][\$gte]=$fromIso&find[created_at][\$lte]=$toIso&count=1"
            runCatching { api.getTreatments(v1u(c, url), c.sha1) }
                .onFailure { e -> logRepository.warn("NS: fetchHistoricalProfile FAIL", "v1 err=${e.message?.take(120)}") }
                .getOrElse { emptyList() }
        } else {
            runCatching { v3.profileSwitchBefore(c.baseUrl, c.accessToken, mealMs) }
                .onFailure { e -> logRepository.warn("NS: fetchHistoricalProfile FAIL", "v3 err=${e.message?.take(120)}") }
                .getOrElse { emptyList() }
        }
        val intermediate: SharedNsProfile? = extractNsProfileFromTreatments(switches, mealMs)
        // Request failures were turned into an empty list above, so an unreachable switch lookup
        // also ends up at the current-profile fallback below.
        if (intermediate != null) return intermediate
        return fetchProfile()
    }

    suspend fun syncCarbCorrection(createdAtMs: Long, rawNotes: String) {
        val settings = settingsStore.data.first()
        // Both the save-carbs switch and Nightscout use and configuration must hold; otherwise
        // nothing is synced.
        if (!settings.saveCarbsToNightscout) return
        if (!settings.useNightscout || !settings.isNsConfigured) return
        // A note without a carb-correction amount returns here, before anything is deleted or
        // posted.
        val carbs = SharedNsConstants.carbsForCarbCorrection(rawNotes) ?: return
        val c = credentials()
        val iso = isoFormat(createdAtMs)
        val eid = SharedNsConstants.entryIdFromNote(rawNotes)
        // The existing correction for this time and entry id is deleted before the new one is
        // posted. If the post then fails, the server is left with no correction for this note.
        deleteCarbCorrection(c, createdAtMs, eid)
        val note = SharedNsConstants.carbCorrectionNote(rawNotes)
        logRepository.info("NS: CARB →", "$iso carbs=${carbs}g eid=${eid?.take(8) ?: "-"}")
        runCatching {
            if (c.isV3) {
                v3.postTreatment(c.baseUrl, c.accessToken, "Carb Correction",
                    createdAtMs, "de.be10.carbcam", note,
                    carbs.toDouble())
            } else {
                api.postTreatment(v1u(c, "${c.baseUrl}/api/v1/treatments"), c.sha1,
                    TreatmentPost("Carb Correction", iso,
                        "de.be10.carbcam", note,
                        carbs.toDouble()))
            }
        }.onSuccess { logRepository.info("NS: CARB ✓", "carbs=${carbs}g")
        }.onFailure { e -> logRepository.warn("NS: CARB FAIL", e.message?.take(120)) }
    }
}
