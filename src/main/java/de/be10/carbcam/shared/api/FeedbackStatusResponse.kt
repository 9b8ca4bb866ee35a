/*
 * Carries one feedback item's status, with optional comment, update time and message thread.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input.
 */
@Serializable
data class FeedbackStatusResponse(
    val id: Long,
    val status: String,
    val comment: String? = null,
    val updated_at: String? = null,
    val messages: List<FeedbackThreadMessage>? = null
)
