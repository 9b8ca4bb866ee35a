/*
 * Serializable record pairing a window key with its median drift and sample count; all three
 * fields are required.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BasalDriftFinding(
    val window_key: String,
    val median_drift_mg_dl: Int,
    val sample_count: Int,
)
