package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/** Count and average nutrient values for one category. */
@Serializable
data class CategoryStat(
    val name: String,
    val count: Int,
    val avgCarbs: Int,
    val avgKcal: Int = 0,
    val avgFpe: Int = 0,
    val avgFat: Int = 0,
    val avgProtein: Int = 0,
)
