/*
 * Serializable pairing of feedback statuses with subscription info; a missing field decodes as
 * null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatusResponse(
    val feedbacks: List<FeedbackStatusResponse>? = null,
    val subscription: SubscriptionInfo? = null,
)
