/*
 * Holds optional meal and carbohydrate details as a kotlinx-serializable record; every field
 * defaults to null, so input missing any key still decodes.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BgCurveContext(
    val meal_description: String? = null,
    val total_carbs_g: Int? = null,
    val user_carbs_g: Int? = null,
    val gi_weighted: Int? = null,
    val fpe_carbs_g: Int? = null,
    val fpe_delay_min: Int? = null,
    val bolus_summary: String? = null,
    val tbr_summary: String? = null,
    val meal_type: String? = null,
    val group_components: List<BgCurveGroupComponent>? = null,
)
