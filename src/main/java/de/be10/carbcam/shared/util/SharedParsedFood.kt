/*
 * Holds one parsed food with name, portion grams, carb grams and optional category.
 */
package de.be10.carbcam.shared.util

data class SharedParsedFood(
    val name: String,
    val portionG: Int,
    val carbsG: Int,
    val category: String? = null,
)
