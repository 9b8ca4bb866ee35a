package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** A single block of response content — kept open to any `type` string. */
@Serializable
data class AnalyzeContentBlock(
    val type: String,
    val text: String? = null,
)
