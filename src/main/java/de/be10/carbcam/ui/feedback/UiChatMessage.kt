package de.be10.carbcam.ui.feedback

/**
 * One message as the feedback UI renders it.
 */
internal data class UiChatMessage(
    val sender: String,
    val text: String,
    val timestampMs: Long?,
    val adminName: String?,
    val id: Long? = null,
    val hasPhoto: Boolean = false,
)
