/*
 * Holds a photo list and a count; absent fields decode as an empty list and zero.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class MinePhotosResponse(
    val photos: List<ServerPhotoMeta> = emptyList(),
    val count: Int = 0,
)
