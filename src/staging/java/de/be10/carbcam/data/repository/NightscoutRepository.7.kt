package de.be10.carbcam.data.repository

import android.util.Log
import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs

class NightscoutRepository(
    private val api: NightscoutApi,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {
    /**
     * Zeiten von Correction-Bolus-Behandlungen. Filter:
     * `eventType.contains("correction", true)` plus `insulin > 0` plus
     * `carbs null oder 0`. Quelle der Zeit: `date` (Epoch-Ms, wenn > 0)
     * bevorzugt, sonst ISO-`created_at`.
     */
    private fun List<NsTreatment>.corrTimesOf(): List<Long> = this
        .filter { t ->
            val ev = t.eventType ?: return@filter false
            if (!ev.contains("correction", ignoreCase = true)) return@filter false
            // Missing insulin counts as 0 and excludes the treatment. Missing carbs also count as
            // 0 and keep it.
            val ins = t.insulin ?: 0.0
            if (ins <= 0.0) return@filter false
            val carbs = t.carbs ?: 0.0
            carbs <= 0.0
        }
        .mapNotNull { t -> t.date?.takeIf { it > 0 } ?: parseIsoMs(t.created_at) }

    /**
     * CGM-Messpunkte um den Mahlzeit-Zeitpunkt (standardmaessig 30 min
     * davor bis 210 min danach).
     */
    suspend fun fetchBgAround(
        mealMs: Long,
        minutesBefore: Int = 30,
        minutesAfter: Int = 210,
        count: Int = 10000,
    ): List<NsEntry> {
        // The Long literal keeps the product in Long. The defaults give mealMs − 1_800_000 to
        // mealMs + 12_600_000.
        val fromMs = mealMs - minutesBefore * 60_000L
        val toMs = mealMs + minutesAfter * 60_000L
        return bgEntriesInRange(fromMs, toMs, count, logTag = "fetchBgAround", center = mealMs)
    }

    /**
     * SGV-Eintraege im Bereich `[fromMs, toMs)`, je nach Zugangsdaten ueber v3
     * oder v1. Entfernt Punkte ohne gueltigen SGV-Wert und Nicht-SGV-Typen und
     * behaelt pro Minute nur den ersten Eintrag.
     */
    private suspend fun bgEntriesInRange(
        fromMs: Long,
        toMs: Long,
        count: Int,
        logTag: String = "bgRange",
        center: Long = 0L,
    ): List<NsEntry> {
        val c = credentials()
        // Failures are logged and then rethrown, unlike fetchTreatmentsAround, which swallows
        // them.
        val raw = runCatching {
            if (c.isV3) {
                v3.entries(
                    baseUrl = c.baseUrl,
                    token = c.accessToken,
                    tsFrom = fromMs,
                    tsTo = toMs,
                    count = count,
                )
            } else {
                // The escaped \$ keeps $gte and $lt literal in the query. The upper bound is
                // exclusive, matching [fromMs, toMs).
                val url = "${c.baseUrl}/api/v1/entries.json" +
                    "?find[date][\$gte]=$fromMs&find[date][\$lt]=$toMs&count=$count"
                api.getEntries(v1u(c, url), c.sha1)
            }
        }.onFailure { e ->
            logRepository.warn("NS: $logTag FAIL", "${if (c.isV3) "v3" else "v1"} entries err=${e.message?.take(120)}")
        }.getOrThrow()
        // Drops entries with non-positive SGV and typed entries other than "sgv"; untyped entries
        // stay. It then keeps the first entry per epoch minute in the order received. For example,
        // dates 120_000 and 179_999 both fall in minute 2, so the second is dropped.
        val cleaned = raw
            .filter { it.sgv > 0 }
            .filter { it.type == null || it.type == "sgv" }
            .distinctBy { it.date / 60_000L }
        // Logs only when filtering removed at least one entry.
        if (raw.size != cleaned.size) {
            Log.i(
                "CarbCam",
                "$logTag: dedup $center raw=${raw.size} → clean=${cleaned.size}",
            )
        }
        return cleaned
    }

    suspend fun fetchTreatmentsAround(
        mealMs: Long,
        minutesBefore: Int = 60,
        minutesAfter: Int = 360,
    ): List<NsTreatment> {
        // The defaults span one hour before to six hours after the meal.
        val fromMs = mealMs - minutesBefore * 60_000L
        val toMs = mealMs + minutesAfter * 60_000L
        // Any failure, including from credentials(), yields an empty list, so callers cannot tell
        // an error from no treatments.
        return runCatching { treatmentsInRange(fromMs, toMs, count = 2_000) }
            .onFailure { e ->
                logRepository.warn("NS: fetchTreatmentsAround FAIL", e.message?.take(120) ?: "")
            }
            .getOrDefault(emptyList())
    }

    private suspend fun treatmentsInRange(
        fromMs: Long,
        toMs: Long,
        count: Int,
    ): List<NsTreatment> {
        val c = credentials()
        return if (c.isV3) {
            v3.treatmentsRange(c.baseUrl, c.accessToken, fromMs, toMs, count)
        } else {
            // v1 filters treatments by ISO created_at strings, not by epoch ms.
            val fromIso = isoFormat(fromMs)
            val toIso = isoFormat(toMs)
            val url = "${c.baseUrl}/api/v1/treatments.json" +
                "?find[created_at][\$gte]=$fromIso&find[created_at][\$lt]=$toIso" +
                "&count=$count"
            api.getTreatments(v1u(c, url), c.sha1)
        }
    }

    companion object {
        /** ISO-8601 ueber den zentralen Nightscout-Zeitstempel-Helfer. */
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        /**
         * Inverse zu [isoFormat]: NS-ISO-Zeitstempel (`created_at`) zurueck
         * in Epoch-Ms, oder `null`.
         */
        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }
}
