/*
 * Carries one food's name, portion and carb amounts, plus an optional category that defaults to
 * null.
 */
package de.be10.carbcam.shared.util

data class NoteEncoderFoodInput(
    val name: String,
    val portionG: Int,
    val carbsG: Int,
    val category: String? = null,
)
