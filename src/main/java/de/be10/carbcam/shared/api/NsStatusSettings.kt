/*
 * Nested settings of the status payload; `units` decodes as null when absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NsStatusSettings(
    val units: String? = null,
)
