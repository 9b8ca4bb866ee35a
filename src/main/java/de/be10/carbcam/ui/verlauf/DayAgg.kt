/*
 * Integer count and nutrient totals, each defaulting to zero for an empty aggregate.
 */
package de.be10.carbcam.ui.verlauf

internal data class DayAgg(
    val count: Int = 0,
    val carbsG: Int = 0,
    val similar: Int = 0,
    val kcal: Int = 0,
    val fatG: Int = 0,
    val proteinG: Int = 0,
    val fpeG: Int = 0,
)
