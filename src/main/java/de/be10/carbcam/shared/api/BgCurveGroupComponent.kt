/*
 * Serializable record pairing a relative minute offset with carb grams.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Defaults let the three nullable fields be omitted from serialized input.
 */
@Serializable
data class BgCurveGroupComponent(
    val rel_min: Int,
    val carbs_g: Int,
    val gi: Int? = null,
    val fpe_carbs_g: Int? = null,
    val fpe_delay_min: Int? = null,
)
