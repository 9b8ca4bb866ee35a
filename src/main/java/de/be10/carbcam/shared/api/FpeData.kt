package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Fat-protein effect of a meal: delayed carb equivalent in grams and its delay in minutes.
 */
@Serializable
data class FpeData(
    @Serializable(with = LenientInt::class) val carbs_g: Int? = null,
    @Serializable(with = LenientInt::class) val delay_min: Int? = null,
    val confidence: String? = null,
    val note: String? = null,
)
