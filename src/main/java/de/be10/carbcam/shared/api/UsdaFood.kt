package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** One food of a USDA search; nutrient values are per 100 g. */
@Serializable
data class UsdaFood(
    val description: String? = null,
    val brandOwner: String? = null,
    val servingSize: Double? = null,
    val foodNutrients: List<UsdaNutrient>? = null,
)
