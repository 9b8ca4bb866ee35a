package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Request body reporting AI-estimated vs. user-entered carbs. */
@Serializable
data class AccuracyRequest(
    val model: String? = null,
    val provider: String? = null,
    val ai_carbs: Int,
    val user_carbs: Int,
)
