/*
 * Holds the settings for an analysis prompt as a serializable value; property names are used
 * directly as the serialized keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Only v and lang are required; every other field falls back to null or false when omitted.
 */
@Serializable
data class AnalyzePromptParams(
    val v: Int,
    val lang: String,
    val hint: String? = null,
    val user_pre_prompt: String? = null,
    val has_marked_reference: Boolean = false,
    val count_marked_reference: Boolean = false,
    val multi_mode: String? = null,
    val text_only: Boolean = false,
    val meal_text: String? = null,
)
