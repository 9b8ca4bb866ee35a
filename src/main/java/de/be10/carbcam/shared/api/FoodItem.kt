/*
 * Describes one food entry with whole-gram portion and carbs, and optional glycemic index, fat,
 * protein and category.
 */
package de.be10.carbcam.shared.api

/**
 * Only name, portionG and carbsG are required; every other property has a default.
 */
data class FoodItem(
    val name: String,
    val portionG: Int,
    val carbsG: Int,
    val confidence: Confidence = Confidence.MEDIUM,
    val gi: Int? = null,
    val correction: String = "",
    val ok: Boolean = true,
    val category: String? = null,
    val fatG: Int? = null,
    val proteinG: Int? = null,
)
