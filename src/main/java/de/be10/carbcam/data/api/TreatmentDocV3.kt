package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/**
 * Property names are the Nightscout JSON keys, hence created_at with underscore.
 */
@Serializable
data class TreatmentDocV3(
    val eventType: String,
    val created_at: String,
    val date: Long,
    val enteredBy: String,
    val app: String,
    val notes: String? = null,
    // optional; bei null nur mit encodeDefaults serialisiert.
    val carbs: Double? = null,
)
