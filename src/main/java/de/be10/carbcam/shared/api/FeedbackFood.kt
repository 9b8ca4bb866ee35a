package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Feedback on one food item -- accuracy flag + per-item correction. */
@Serializable
data class FeedbackFood(
    val name: String,
    val portion_g: Double,
    val carbs_g: Double,
    val confidence: String? = null,
    val ok: Boolean,
    val correction: String,
)
