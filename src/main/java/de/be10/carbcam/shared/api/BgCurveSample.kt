package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** One glucose reading, in minutes relative to the meal. */
@Serializable
data class BgCurveSample(
    val rel_min: Int,
    val bg_mg_dl: Int,
)
