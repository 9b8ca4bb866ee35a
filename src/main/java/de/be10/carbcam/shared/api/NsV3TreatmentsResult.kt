/*
 * Serializable envelope pairing an optional status with a treatments list that is empty when
 * absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsV3TreatmentsResult(
    val status: Int? = null,
    val result: List<NsTreatment> = emptyList()
)
