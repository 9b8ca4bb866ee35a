/*
 * Holds one serializable snapshot of computed statistics for a range key, with the chart series
 * and bar lists kept alongside it.
 */
package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults are optional when decoding, so input
 * without the chart or bar fields yields empty lists and zero days.
 */
@Serializable
data class CachedStatsBundle(
    val rangeKey: String,
    val asOfMs: Long,
    val mealsHash: String,
    val mealsCount: Int,
    val stats: StatsResult,
    val chartDataYear: List<ChartDataPoint> = emptyList(),
    val chartDataMonth: List<ChartDataPoint> = emptyList(),
    val chartDataWeek: List<ChartDataPoint> = emptyList(),
    val dailyBars: List<DayBarData> = emptyList(),
    val dailyBarsDays: Int = 0,
    val chartDataHour: List<ChartDataPoint> = emptyList(),
    val hourlyBars: List<DayBarData> = emptyList(),
    val chartDataQuarter: List<ChartDataPoint> = emptyList(),
)
