/*
 * Holds one serializable profile store; basal, carb ratio and sensitivity schedules share the
 * entry type.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent fields decode without error.
 */
@Serializable
data class NsProfileStore(
    val basal: List<NsBasalEntry>? = null,
    val carbratio: List<NsBasalEntry>? = null,
    val sens: List<NsBasalEntry>? = null,
    val units: String? = null,
    val dia: Double? = null,
    val timezone: String? = null
)
