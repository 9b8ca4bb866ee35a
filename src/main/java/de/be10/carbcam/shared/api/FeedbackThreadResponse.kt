/*
 * Holds one feedback thread decoded by kotlinx.serialization, with snake_case properties matching
 * the JSON keys and nullable timestamps.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackThreadResponse(
    val id: Long,
    val status: String,
    val created_at: String? = null,
    val updated_at: String? = null,
    val messages: List<FeedbackThreadMessage>,
)
