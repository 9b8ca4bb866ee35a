/*
 * Serializable profile document; every field defaults to null, so missing keys still decode.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsProfile(
    val _id: String? = null,
    val defaultProfile: String? = null,
    val store: Map<String, NsProfileStore>? = null,
)
