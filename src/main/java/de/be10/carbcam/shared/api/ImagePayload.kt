package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** One image as base64 data with its MIME type. */
@Serializable
data class ImagePayload(
    val mimeType: String,
    val data: String,
)
