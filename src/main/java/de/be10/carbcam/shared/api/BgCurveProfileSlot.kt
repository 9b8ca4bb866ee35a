/*
 * Serializable slot pairing a time string with a value; decoding needs both keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BgCurveProfileSlot(
    val time: String,
    val value: Double,
)
