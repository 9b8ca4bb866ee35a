/*
 * Metadata for one photo: id is required, and every other field is nullable and defaults to null
 * when absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class ServerPhotoMeta(
    val id: String,
    val cache_key: String? = null,
    val entry_id: String? = null,
    val meal_time: String? = null,
    val size: Long? = null,
    val w: Int? = null,
    val h: Int? = null,
    val created_at: String? = null,
)
