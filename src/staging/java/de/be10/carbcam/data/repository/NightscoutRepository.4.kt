package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.SharedGlycemicInsights
import de.be10.carbcam.shared.util.SharedSeriesCache
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    val mealDao: MealDao,
) {

    /** Liest gecachte Mahlzeiten aus Room – sofort, keine Verbindung nötig. */
    suspend fun loadCachedMeals(limit: Int = 50): List<CarbCamMeal> {
        val s = settingsStore.data.first()
        // Meals are stored per server URL; with Nightscout off or unconfigured the local key is
        // read.
        val url = if (s.useNightscout && s.isNsConfigured()) {
            credentials().baseUrl
        } else LOCAL_NS_URL
        return mealDao.recentActive(url, limit).map { CarbCamNoteParser.parse(it) }
    }

    /**
     * Reactive stream of the cached meals table. Auto-updates whenever Room is written,
     * so the UI sees newly scanned meals immediately.
     */
    fun observeMeals(limit: Int = 2000): kotlinx.coroutines.flow.Flow<List<CarbCamMeal>> {
        return settingsStore.data
            .map { s ->
                if (s.useNightscout && s.isNsConfigured()) {
                    // Trimmed and stripped of trailing slashes, so URLs differing only in
                    // whitespace or a final slash give the same key and distinctUntilChanged does
                    // not restart the query.
                    s.nightscoutUrl.trim().trimEnd('/')
                } else LOCAL_NS_URL
            }
            .distinctUntilChanged()
            .flatMapLatest { url ->
                mealDao.observeRecent(url, limit).map { entities ->
                    entities.map { CarbCamNoteParser.parse(it) }
                }
            }
    }

    /**
     * Lädt die BZ-Werte (> 0) der letzten [days] Tage, gecacht pro Tageszahl.
     */
    suspend fun loadPeriodBgValues(days: Int): List<Double> {
        bgPeriodCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val timed = cachedBgTimed(days)
        // Only positive readings are kept here; loadPeriodBgTimed returns the unfiltered list.
        val values = timed.map { it.mgDl }.filter { it > 0.0 }
        bgPeriodCache = bgPeriodCache + (days to (values to System.currentTimeMillis()))
        return values
    }

    /** Drops the period caches so the next call reloads them. */
    fun invalidatePeriodBg() {
        // All three caches are cleared together.
        bgPeriodCache = emptyMap()
        bgTimedCache = emptyMap()
        corrTimesCache = emptyMap()
    }

    /** Wie [loadPeriodBgValues] aber mit Messzeitpunkt. */
    suspend fun loadPeriodBgTimed(days: Int): List<SharedGlycemicInsights.TimedBg> {
        bgTimedCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val timed = cachedBgTimed(days)
        bgTimedCache = bgTimedCache + (days to (timed to System.currentTimeMillis()))
        return timed
    }

    /**
     * Zeitpunkte der Korrekturen der letzten [days] Tage, gecacht wie [loadPeriodBgTimed].
     */
    suspend fun loadPeriodCorrectionTimes(days: Int): List<Long> {
        corrTimesCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val times = cachedCorrTimes(days)
        corrTimesCache = corrTimesCache + (days to (times to System.currentTimeMillis()))
        return times
    }

    /**
     * One sample per minute plus 512 spare, capped at 200 000. Example: a 24 h range is 86 400 000
     * ms, giving 1440 + 512 = 1952.
     */
    private fun rangeCount(r: SharedSeriesCache.Range): Int =
        // 1 pro Minute für die Spanne + 512 Puffer, gedeckelt auf 200 000.
        (((r.toMs - r.fromMs) / 60_000L).toInt() + 512).coerceAtMost(200_000)

}
