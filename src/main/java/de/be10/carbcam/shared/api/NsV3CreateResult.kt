package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Nightscout v3 answer to a created document. */
@Serializable
data class NsV3CreateResult(
    val identifier: String,
)
