package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Response body for a photo upload.
 */
@Serializable
data class PhotoUploadResponse(
    val success: Boolean = false,
    val filenames: List<String>? = null,
    val errors: List<PhotoUploadError>? = null,
    val day_count: Int? = null,
    val total_count: Int? = null
)
