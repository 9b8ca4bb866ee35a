package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.BgSeriesEntity
import de.be10.carbcam.data.db.SeriesCacheDao
import de.be10.carbcam.data.db.SeriesCoverageEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedGlycemicInsights
import de.be10.carbcam.shared.util.SharedSeriesCache
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val seriesCacheDao: SeriesCacheDao? = null,
    private val logRepository: LogRepository
) {

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)
        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    // Reads the BG series for the last [days] days from the local cache,
    // fetching missing ranges from Nightscout and storing them first.
    private suspend fun cachedBgTimed(days: Int): List<SharedGlycemicInsights.TimedBg> {
        val s = settingsStore.data.first()
        if (!s.useNightscout || !s.isNsConfigured) return emptyList()
        val now = System.currentTimeMillis()
        // The Long literal keeps this from overflowing Int; 30 days is 2_592_000_000 ms.
        val windowStart = now - days * 86_400_000L
        val dao = seriesCacheDao
        // Kein DAO: direkter Bereichsabruf.
        if (dao == null) {
            val entries = runCatching {
                // Limit is one reading per minute plus 512 extra, e.g. 7 days gives 10592.
                bgEntriesInRange(windowStart, now, days * 1440 + 512)
            }.getOrDefault(emptyList())
            return entries.filter { it.sgv > 0.0 }
                .map { SharedGlycemicInsights.TimedBg(it.date, it.sgv.toInt()) }
        }

        val baseUrl = credentials().baseUrl
        // Coverage is kept per base URL, so another server's rows are never reused.
        val coverage = dao.coverage(baseUrl, "bg")
        val plan = SharedSeriesCache.plan(now, windowStart, coverage?.coveredFromMs, coverage?.coveredToMs)
        var newFrom = plan.newCoveredFrom
        var newTo = plan.newCoveredTo

        plan.backfill?.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure {
                    // When backfill fails, the coverage start falls back to the old start, or to
                    // the tail start if there was none, so the range is fetched again next time.
                    newFrom = coverage?.coveredFromMs ?: plan.tail.fromMs
                    logRepository.warn("NS: bg-cache backfill fail", it.message?.take(100) ?: "")
                }
        }
        plan.forwardGap?.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure {
                    // Same rule for a failed forward-gap fetch: the coverage end does not move
                    // past data that was never stored.
                    newTo = coverage?.coveredToMs ?: plan.tail.fromMs
                    logRepository.warn("NS: bg-cache gap fail", it.message?.take(100) ?: "")
                }
        }
        // Tail immer neu schreiben (erst löschen, dann upsert) — nie fatal.
        plan.tail.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                // Deleting only after the fetch succeeds keeps the old tail rows when the fetch
                // fails. Deleting from the tail start also drops readings no longer returned.
                dao.deleteBgFrom(baseUrl, r.fromMs)
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure { logRepository.warn("NS: bg-cache tail fail", it.message?.take(100) ?: "") }
        }
        dao.setCoverage(SeriesCoverageEntity(baseUrl, "bg", newFrom, newTo))
        dao.pruneBg(baseUrl, plan.pruneBeforeMs)

        return dao.bgInRange(baseUrl, plan.readFrom, plan.readTo)
            .map { SharedGlycemicInsights.TimedBg(it.dateMs, it.sgv.toInt()) }
    }
}
