/*
 * Serializable basal entry; time and timeAsSeconds may be null, value defaults to zero.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsBasalEntry(
    val time: String? = null,
    val value: Double = 0.0,
    val timeAsSeconds: Int? = null,
)
