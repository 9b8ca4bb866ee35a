package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/**
 * The body for editing an existing treatment (no carbs field).
 */
@Serializable
data class TreatmentPut(
    val _id: String,
    val eventType: String,
    val created_at: String,
    val enteredBy: String,
    val notes: String
)
