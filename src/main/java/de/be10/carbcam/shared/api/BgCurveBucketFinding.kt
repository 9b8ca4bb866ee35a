package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Curve-pattern finding for one bucket of meals.
 *
 * Each non-null metric is an independent aggregate. A metric left null
 * was not reported for this bucket.
 *
 * `median_implied_icr` is the insulin-to-carb ratio implied by the BG curves
 * in this bucket. Compare it with the user's configured `profile_icr`.
 *
 * `median_drop_per_unit_mg_dl` + `profile_isf` follow the same shape for
 * bolus correction efficacy: how much the average bolus in this bucket
 * brings BG down, compared with the user's configured ISF.
 *
 * `pct_peak_over_180` is the share of meals in this bucket whose peak went
 * above 180 mg/dL.
 */
@Serializable
data class BgCurveBucketFinding(
    val label: String,
    val meal_count: Int,
    val median_peak_mg_dl: Int? = null,
    val pct_peak_over_180: Int? = null,
    val median_time_to_peak_min: Int? = null,
    val median_prebolus_min: Int? = null,
    val median_implied_icr: Double? = null,
    val profile_icr: Double? = null,
    val median_drop_per_unit_mg_dl: Double? = null,
    val profile_isf: Double? = null,
    val bucket_key: String? = null,
)
