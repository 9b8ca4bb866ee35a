/*
 * Serializable status notice in which every field has a default, so decoding accepts input that
 * omits any key, with the level falling back to "info".
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class StatusMessage(
    val active: Boolean = false,
    val message: String? = null,
    val level: String? = "info",
    val url: String? = null,
    val dismissable: Boolean = true,
    val id: String? = null,
)
