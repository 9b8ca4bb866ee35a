package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class AnalyzeMessage(
    val role: String,
    // Request side: list of request blocks.
    val content: List<AnalyzeRequestContentBlock>,
)
