/*
 * Serializable status payload in which every field defaults to null, so a missing key still
 * decodes.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsStatus(
    val status: String? = null,
    val name: String? = null,
    val version: String? = null,
    val settings: NsStatusSettings? = null,
    val units: String? = null,
)
