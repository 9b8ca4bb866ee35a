package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** A content block of a BG-curve answer; a missing type counts as text. */
@Serializable
data class BgCurveContentBlock(
    val type: String? = null,
    val text: String? = null,
)
