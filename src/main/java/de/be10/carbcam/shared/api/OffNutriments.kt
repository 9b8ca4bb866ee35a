/*
 * Holds nutrient values per 100 grams, each nullable and defaulting to null, so fields absent from
 * the input still decode.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Energy is held twice: one field reads the key energy_kcal_100g and the other reads the
 * hyphenated key energy-kcal_100g through SerialName.
 */
@Serializable
data class OffNutriments(
    val carbohydrates_100g: Double? = null,
    val sugars_100g: Double? = null,
    val fat_100g: Double? = null,
    val proteins_100g: Double? = null,
    val energy_kcal_100g: Double? = null,
    @SerialName("energy-kcal_100g") val energyKcal100g: Double? = null
)
