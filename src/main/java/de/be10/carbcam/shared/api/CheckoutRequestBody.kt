/*
 * Serializable checkout request body; install_id is required, and every other field defaults to
 * null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequestBody(
    val install_id: String,
    val plan: String? = null,
    val type: String? = null,
    val credits: Int? = null,
    val quantity: Int? = null,
    val packs: Int? = null,
)
