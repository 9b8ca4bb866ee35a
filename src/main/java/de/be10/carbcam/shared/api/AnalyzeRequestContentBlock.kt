package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Eingabeblock: Freitext oder Bild. */
@Serializable
data class AnalyzeRequestContentBlock(
    val type: String,
    val source: AnalyzeImageSource? = null,
    val text: String? = null,
)
