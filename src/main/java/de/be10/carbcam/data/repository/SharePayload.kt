package de.be10.carbcam.data.repository

import kotlinx.serialization.Serializable

/**
 * Wire format for a shared meal. Property names are snake_case so they are
 * serialized verbatim as the JSON field names.
 */
@Serializable
data class SharePayload(
    val install_id: String,
    val meal_id: String,
    val foods: String,
    val ai_carbs: Int,
    val user_carbs: Int? = null,
    val location_name: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val photo_id: String? = null,
    val photo_ids: List<String>? = null,
    val total_kcal: Int? = null,
    val total_fat_g: Double? = null,
    val total_protein_g: Double? = null,
    val fpe_carbs_g: Double? = null,
    val comment: String = "",
    val lang: String = "de",
)
