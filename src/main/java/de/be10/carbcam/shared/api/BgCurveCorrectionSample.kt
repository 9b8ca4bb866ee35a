/*
 * Serializable record of a bolus dose with glucose readings before and after it.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * The two nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class BgCurveCorrectionSample(
    val bolus_u: Double,
    val pre_bg_mg_dl: Int,
    val post_3h_bg_mg_dl: Int,
    val min_bg_0_4h_mg_dl: Int? = null,
    val age_days: Int? = null,
)
