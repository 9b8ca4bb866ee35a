/*
 * Holds one food entry with an optional subcategory, serializable through kotlinx.serialization.
 */
package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/**
 * Property names, including created_at, are used unchanged as the serialized field names.
 */
@Serializable
data class FoodPost(
    val name: String,
    val portion: Double,
    val unit: String,
    val carbs: Double,
    val gi: Int,
    val category: String,
    val subcategory: String?,
    val created_at: String
)
