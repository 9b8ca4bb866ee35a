/*
 * Delegates a fresh stats rebuild to SharedStatsCache, passing the filtered meals, rKey and chart
 * day count unchanged.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.CachedStatsBundle
import de.be10.carbcam.shared.util.SharedStatsCache

internal fun computeFreshStats(
    filteredMeals: List<CarbCamMeal>,
    rKey: String,
    chartDaysForCache: Int,
): CachedStatsBundle =
    SharedStatsCache.computeFullBundle(filteredMeals, rKey, chartDaysForCache)
