package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Medians over the meals of one analysis, computed on the device. */
@Serializable
data class BgCurveComputedFindings(
    val meal_count: Int,
    val avg_peak_mg_dl: Int? = null,
    val pct_over_180: Int? = null,
    val avg_time_to_peak_min: Int? = null,
    val avg_first_bolus_to_meal_min: Int? = null,
    val implied_icr: Double? = null,
    val profile_icr_at_anchor: Double? = null,
    val avg_pre_meal_bg: Int? = null,
)
