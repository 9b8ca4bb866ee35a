package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Antwort von carbcam-byok-verify.html: ob ein User-API-Key gueltig ist,
 * ggf. mit Fehlergrund und Provider. Alle Felder sind optional.
 */
@Serializable
data class ByokVerifyResponse(
    val valid: Boolean? = null,
    val reason: String? = null,
    val provider: String? = null,
)
