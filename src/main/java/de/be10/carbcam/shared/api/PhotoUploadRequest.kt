package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Payload for a photo upload.
 */
@Serializable
data class PhotoUploadRequest(
    val photos: List<ImagePayload>,
    val eid: String? = null
)
