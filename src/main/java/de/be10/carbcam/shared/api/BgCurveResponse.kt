package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Antwort-Envelope der BG-Kurven-Anfrage.
 *
 * `text` ist das primaere Feld.
 */
@Serializable
data class BgCurveResponse(
    val ok: Boolean = false,
    val text: String? = null,
    val cache_hit: Boolean = false,
    val cached_at_ms: Long? = null,
    val model: String? = null,
    val provider: String? = null,
    val input_tokens: Int? = null,
    val output_tokens: Int? = null,
    val duration_ms: Long? = null,
    val error: String? = null,
    /** Fallback, falls `text` fehlt oder leer ist. */
    val content: List<BgCurveContentBlock>? = null,
) {
    /** Effektiver Antwort-Text: `text`, sonst der erste Text-Block aus `content` (fehlender Typ zaehlt als Text). */
    val effectiveText: String?
        get() = text?.takeIf { it.isNotBlank() }
            ?: content?.firstOrNull { (it.type ?: "text") == "text" }?.text
}
