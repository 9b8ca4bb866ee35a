package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Antwort des Analyse-Proxys (oder Fehler); alle Felder sind optional. */
@Serializable
data class AnalyzeProxyResponse(
    val content: List<AnalyzeContentBlock>? = null,
    val error: AnalyzeError? = null,
    val usage: AnalyzeUsage? = null,
    val model: String? = null,
    val stop_reason: String? = null,
    val id: String? = null,
)
