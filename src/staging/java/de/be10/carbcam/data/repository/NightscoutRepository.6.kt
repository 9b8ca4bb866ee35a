package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.CorrSeriesEntity
import de.be10.carbcam.data.db.SeriesCacheDao
import de.be10.carbcam.data.db.SeriesCoverageEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import de.be10.carbcam.shared.util.SharedSeriesCache
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val seriesCacheDao: SeriesCacheDao?,
    private val logRepository: LogRepository
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    // ---- Korrektur-Zeiten-Cache ----
    // Füllt fehlende Bereiche aus Nightscout nach, lädt den Tail neu, prunt alte Rows
    // und liefert die gecachten Zeiten. Ohne DAO wird direkt aus Nightscout gelesen.
    private suspend fun cachedCorrTimes(days: Int): List<Long> {
        val dao = seriesCacheDao
        val s = settingsStore.data.first()
        if (!s.useNightscout || !s.isNsConfigured()) return emptyList()
        val now = System.currentTimeMillis()
        // The Long literal keeps the product from overflowing Int, e.g. 7 days gives 604,800,000
        // ms.
        val windowStart = now - days * 86_400_000L
        if (dao == null) {
            // Without a DAO, fetch errors yield an empty list and at most 5000 treatments are
            // read.
            return corrTimesOf(
                runCatching { treatmentsInRange(windowStart, now, 5000) }.getOrDefault(emptyList())
            )
        }
        val url = credentials().baseUrl
        val cov = dao.coverage(url, "corr")
        val plan = SharedSeriesCache.plan(now, windowStart, cov?.coveredFromMs, cov?.coveredToMs)

        var advFrom = plan.newCoveredFrom
        var advTo = plan.newCoveredTo
        plan.backfill?.let { r ->
            // Bei Fehlern bleibt die alte Abdeckung erhalten.
            try {
                val f = rangeCount(r)
                val list = treatmentsInRange(r.fromMs, r.toMs, f)
                dao.upsertCorr(corrTimesOf(list).map { CorrSeriesEntity(url, it) })
            } catch (t: Throwable) {
                // Keep the old lower bound so coverage never claims a range that was not fetched;
                // with no prior coverage, fall back to the tail start.
                advFrom = cov?.coveredFromMs ?: plan.tail.fromMs
                logRepository.warn("NS: corr-cache backfill fail", t.message?.take(100).orEmpty())
            }
        }
        plan.forwardGap?.let { r ->
            try {
                val f = rangeCount(r)
                val list = treatmentsInRange(r.fromMs, r.toMs, f)
                dao.upsertCorr(corrTimesOf(list).map { CorrSeriesEntity(url, it) })
            } catch (t: Throwable) {
                // Same for the upper bound: coverage does not advance past a gap that failed to
                // load.
                advTo = cov?.coveredToMs ?: plan.tail.fromMs
                logRepository.warn("NS: corr-cache gap fail", t.message?.take(100).orEmpty())
            }
        }
        try {
            val f = rangeCount(plan.tail)
            val list = corrTimesOf(treatmentsInRange(plan.tail.fromMs, plan.tail.toMs, f))
            // Delete runs only after the fetch succeeded, so tail corrections removed in
            // Nightscout disappear, while a failed fetch keeps the old rows.
            dao.deleteCorrFrom(url, plan.tail.fromMs) // wegfallende Korrekturen entfernen
            dao.upsertCorr(list.map { CorrSeriesEntity(url, it) })
        } catch (t: Throwable) {
            logRepository.warn("NS: corr-cache tail fail", t.message?.take(100).orEmpty())
        }
        dao.setCoverage(SeriesCoverageEntity(url, "corr", advFrom, advTo))

        dao.pruneCorr(url, plan.pruneBeforeMs)
        return dao.corrInRange(url, plan.readFrom, plan.readTo)
    }

}
