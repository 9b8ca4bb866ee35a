/*
 * Holds whole-number meal statistics (totals, averages, last-7 and last-30 figures, category and
 * top-food lists) in a form kotlinx.serialization can encode and decode.
 */
package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs every property to be serializable, so CategoryStat and FoodStat
 * must stay serializable too.
 */
@Serializable
data class StatsResult(
    val totalMeals: Int,
    val totalDays: Int,
    val totalCarbs: Int,
    val totalFpe: Int,
    val totalFat: Int,
    val totalProtein: Int,
    val avgCarbsPerDay: Int,
    val avgCarbsPerMeal: Int,
    val avgKcalPerDay: Int,
    val avgKcalPerMeal: Int,
    val totalKcal: Int,
    val totalCarbsKcal: Int,
    val mealsWithKcal: Int,
    val avgFatPerDay: Int,
    val avgProteinPerDay: Int,
    val mealsWithUser: Int,
    val avgDiffAbs: Int,
    val last7Meals: Int,
    val last7AvgPerDay: Int,
    val last7AvgKcalPerDay: Int,
    val last30Meals: Int,
    val last30AvgPerDay: Int,
    val last30AvgKcalPerDay: Int,
    val categoryBreakdown: List<CategoryStat>,
    val topFoods: List<FoodStat>,
)
