/*
 * One treatment record as an immutable value for kotlinx.serialization; property names,
 * underscores included, serve directly as the serialized keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so input lacking any key still decodes.
 */
@Serializable
data class NsTreatment(
    val _id: String? = null,
    val identifier: String? = null,
    val eventType: String? = null,
    val created_at: String? = null,
    val date: Long? = null,
    val enteredBy: String? = null,
    val notes: String? = null,
    val insulin: Double? = null,
    val carbs: Double? = null,
    val absolute: Double? = null,
    val duration: Double? = null,
    val percent: Int? = null,
    val isSMB: Boolean? = null,
    val app: String? = null,
    val device: String? = null,
    val profile: String? = null,
    val profileJson: String? = null,
    val percentage: Int? = null,
    val originalProfileName: String? = null,
)
