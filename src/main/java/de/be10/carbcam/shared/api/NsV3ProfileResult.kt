/*
 * Wraps NsProfile results with an optional status; absent fields decode to null or an empty list.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsV3ProfileResult(val status: Int? = null, val result: List<NsProfile> = emptyList())
