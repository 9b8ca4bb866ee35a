/*
 * Serializable response wrapper pairing an optional status with a list of NsEntry results that
 * defaults to empty.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsV3EntriesResult(val status: Int? = null, val result: List<NsEntry> = emptyList())
