/*
 * Holds a carbohydrate value per 100 g with a name and source.
 */
package de.be10.carbcam.shared.util

internal data class NutritionCheck(
    val carbsPer100g: Double,
    val name: String,
    val source: String,
)
