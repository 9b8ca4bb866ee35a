/*
 * Holds a named profile's carb ratio, sensitivity and basal slot lists.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to null units or empty lists.
 */
@Serializable
data class BgCurveNsProfile(
    val name: String,
    val units: String? = null,
    val carbratio: List<BgCurveProfileSlot> = emptyList(),
    val sens: List<BgCurveProfileSlot> = emptyList(),
    val basal: List<BgCurveProfileSlot> = emptyList(),
)
