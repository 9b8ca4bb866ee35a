/*
 * Serializable checkout reply; absent fields decode as ok false, null url and error.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val ok: Boolean = false,
    val url: String? = null,
    val error: String? = null,
)
