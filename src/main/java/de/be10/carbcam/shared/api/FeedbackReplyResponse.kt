/*
 * Holds a message id and a timestamp string; kotlinx.serialization uses these snake_case property
 * names as the JSON keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReplyResponse(
    val message_id: Long,
    val timestamp: String,
)
