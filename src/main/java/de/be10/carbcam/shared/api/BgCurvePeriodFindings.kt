/*
 * Holds a period's curve findings as a kotlinx-serializable data class.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Only days and total_meals must be present when decoding; the other fields fall back to their
 * defaults if their keys are missing.
 */
@Serializable
data class BgCurvePeriodFindings(
    val days: Int,
    val total_meals: Int,
    val buckets: List<BgCurveBucketFinding> = emptyList(),
    val overnight_drift_mg_dl: Int? = null,
    val overnight_nights: Int = 0,
    val basal_drifts: List<BasalDriftFinding> = emptyList(),
)
