package de.be10.carbcam.data.repository

/** One food of a shared meal: its name and carbs in grams. */
data class SharedFoodItem(
    val name: String,
    val carbs: Int,
)
