package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Error body shape. */
@Serializable
data class AnalyzeError(
    val type: String? = null,
    val message: String? = null,
)
