package de.be10.carbcam.shared.util

/** Nutrition correction for a single food item. */
data class CorrectedFood(val name: String, val portionG: Int, val carbsG: Int)
