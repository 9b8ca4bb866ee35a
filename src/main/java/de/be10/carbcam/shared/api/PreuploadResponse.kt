/*
 * Serializable preupload reply: a token, plus expiry, dimensions and hashes that fall back to
 * defaults.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, so expires_in keeps its underscore.
 */
@Serializable
data class PreuploadResponse(
    val token: String,
    val expires_in: Int = 600,
    val width: Int = 0,
    val height: Int = 0,
    val sha512: String? = null,
    val phash: String? = null
)
