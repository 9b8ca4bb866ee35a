package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Zusatz-Reply an ein bestehendes Feedback-Ticket. Foto und Debug-Log optional.
 */
@Serializable
data class FeedbackReplyBody(
    val feedback_id: Long,
    val text: String,
    val include_debug_log: Boolean? = null,
    val photo_base64: String? = null,
    val debug_log: String? = null,
)
