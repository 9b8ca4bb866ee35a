package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/**
 * The body for creating a treatment.
 *
 * Nullable fields default to null.
 */
@Serializable
data class TreatmentPost(
    val eventType: String,
    val created_at: String,
    val enteredBy: String,
    val notes: String? = null,
    val carbs: Double? = null
)
