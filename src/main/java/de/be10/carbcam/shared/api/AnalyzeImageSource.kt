/*
 * Serializable image source with a required type and optional media type, data and token, each
 * defaulting to null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeImageSource(
    val type: String,
    val media_type: String? = null,
    val data: String? = null,
    val token: String? = null,
)
