package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first
import kotlin.math.abs

// This part of the NightscoutRepository class deletes carb correction entries from
// Nightscout, both for a single entry and for a meal.
// Members used here, declared in other parts:
//   private fun v1u(c: Credentials, url: String): String
//   private suspend fun credentials(): Credentials
//   private class Credentials
class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)
        fun parseIsoMs(iso: String?): Long? = parseNsIsoToMs(iso)
    }

    private suspend fun deleteCarbCorrection(c: Credentials, createdAtMs: Long, eid: String?) {
        // Entries tagged with an entry id are searched over a wide window, untagged ones by time only
        val windowMs = if (eid != null) 48 * 3_600_000L else 2_000L
        val existing = if (c.isV3) {
            // A failed lookup counts as no entries, so nothing is deleted and nothing is logged.
            runCatching {
                v3.carbCorrections(
                    c.baseUrl,
                    c.accessToken,
                    createdAtMs - windowMs,
                    createdAtMs + windowMs,
                    "Carb Correction",
                    100,
                )
            }.getOrDefault(emptyList())
        } else {
            val url = "${c.baseUrl}/api/v1/treatments.json" +
                "?find[eventType]=Carb Correction" +
                "&find[created_at][\$gte]=${isoFormat(createdAtMs - windowMs)}" +
                "&find[created_at][\$lte]=${isoFormat(createdAtMs + windowMs)}" +
                "&count=100"
            runCatching {
                api.getTreatments(v1u(c, url), c.sha1)
            }.getOrDefault(emptyList())
        }
        val tag = "eid:$eid"
        for (t in existing) {
            // Only treatments whose enteredBy marks them as CarbCam's are deleted, so other carb
            // corrections in the same window are left alone.
            if (!SharedNsConstants.isCarbCamTreatment(t.enteredBy)) continue
            val match = if (eid != null) {
                t.notes?.contains(tag) == true
            } else {
                val tms = parseIsoMs(t.created_at)
                tms != null && abs(tms - createdAtMs) <= 2_000L
            }
            if (!match) continue
            val id = t._id ?: continue
            // A failed delete is logged and the loop goes on with the next match. Only the first 8
            // characters of the id are logged.
            runCatching {
                if (!c.isV3) {
                    api.deleteTreatment(v1u(c, "${c.baseUrl}/api/v1/treatments/$id"), c.sha1)
                } else {
                    v3.deleteTreatment(c.baseUrl, c.accessToken, id)
                }
            }.onFailure {
                logRepository.warn("NS: CARB DEL FAIL", "id=${id.take(8)} ${it.message}")
            }
        }
    }

    suspend fun deleteCarbCorrectionForMeal(createdAtMs: Long, entryId: String?) {
        val settings = settingsStore.data.first()
        // Returns without deleting when Nightscout is disabled or not configured.
        if (!settings.useNightscout || !settings.isNsConfigured) return
        val c = credentials()
        deleteCarbCorrection(c, createdAtMs, entryId)
    }
}
