/*
 * Describes one shared meal as a serializable value, combining carb estimates, optional place and
 * photo data, nutrition totals and a helpful counter.
 */
package de.be10.carbcam.data.repository

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional, and the snake_case
 * property names are the serialized keys as written.
 */
@Serializable
data class SharedMeal(
    val id: String = "",
    val foods: String = "",
    val ai_carbs: Int = 0,
    val user_carbs: Int? = null,
    val location_name: String? = null,
    val location_lat: Double? = null,
    val location_lng: Double? = null,
    val distance_km: Double? = null,
    val photo_url: String? = null,
    val photo_urls: List<String>? = null,
    val comment: String = "",
    val total_kcal: Int? = null,
    val total_fat_g: Double? = null,
    val total_protein_g: Double? = null,
    val fpe_carbs_g: Double? = null,
    val helpful_count: Int = 0,
    val created_at: String = "",
    val meal_id: String = "",
)
