package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Eine einzelne Nachricht im Feedback-Verlauf (User- oder Admin-Nachricht). */
@Serializable
data class FeedbackThreadMessage(
    val id: Long,
    val sender: String,
    val timestamp: String,
    val text: String,
    val has_photo: Boolean? = null,
    val has_debug_log: Boolean? = null,
    val admin_name: String? = null,
)
