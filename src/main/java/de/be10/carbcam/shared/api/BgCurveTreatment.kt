/*
 * Serializable treatment entry in which only rel_min is required; the other fields default to
 * null, so omitted keys decode as null and property names are the keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BgCurveTreatment(
    val event_type: String? = null,
    val rel_min: Int,
    val insulin: Double? = null,
    val carbs: Double? = null,
    val absolute: Double? = null,
    val duration_min: Double? = null,
    val is_smb: Boolean? = null,
)
