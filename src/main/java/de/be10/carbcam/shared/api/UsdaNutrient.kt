package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** A nutrient of a USDA food, matched by name. */
@Serializable
data class UsdaNutrient(
    val nutrientName: String? = null,
    val value: Double? = null,
)
