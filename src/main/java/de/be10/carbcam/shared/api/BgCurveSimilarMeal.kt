/*
 * Holds one past meal with its carbs, bolus and blood-glucose outcome; every field defaults to
 * null or empty, so payloads that leave fields out still decode.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used directly as the serialized keys.
 */
@Serializable
data class BgCurveSimilarMeal(
    val meal_description: String? = null,
    val carbs_g: Int? = null,
    val gi_weighted: Int? = null,
    val fpe_carbs_g: Int? = null,
    val bolus_summary: String? = null,
    val age_days: Int? = null,
    val peak_bg_mg_dl: Int? = null,
    // Optionale Per-Meal-Kurve, standardmäßig leer.
    val bg_samples: List<BgCurveSample> = emptyList(),
    val bolus_u: Double? = null,
    val bolus_first_rel_min: Int? = null,
)
