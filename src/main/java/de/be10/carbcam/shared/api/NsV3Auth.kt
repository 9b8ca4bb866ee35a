package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Nightscout v2 authorization answer: the JWT with its expiry (epoch seconds) and subject. */
@Serializable
data class NsV3Auth(
    val token: String? = null,
    val exp: Long? = null,
    val sub: String? = null,
)
