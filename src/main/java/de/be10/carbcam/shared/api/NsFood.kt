/*
 * Holds one food entry for kotlinx.serialization; every field is nullable and defaults to null, so
 * JSON missing any key still decodes.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * JSON key names match the property names exactly, including _id and created_at.
 */
@Serializable
data class NsFood(
    val _id: String? = null,
    val name: String? = null,
    val portion: Double? = null,
    val unit: String? = null,
    val carbs: Double? = null,
    val gi: Int? = null,
    val category: String? = null,
    val subcategory: String? = null,
    val created_at: String? = null
)
