package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Antwort des Prechecks; hit zeigt an, ob ein Ergebnis vorliegt.
 */
@Serializable
data class PrecheckResponse(
    val hit: Boolean = false,
    val source: String? = null,
    val foods: List<AnalyzedFood>? = null,
    val description: String? = null,
    val notes: String? = null,
    val fpe: FpeData? = null,
    @Serializable(with = LenientInt::class) val total_carbs_g: Int? = null,
    @Serializable(with = LenientInt::class) val total_gi_weighted: Int? = null,
    @Serializable(with = LenientInt::class) val total_fat_g: Int? = null,
    @Serializable(with = LenientInt::class) val total_protein_g: Int? = null,
    @Serializable(with = LenientInt::class) val total_kcal: Int? = null,
    val confidence: String? = null,
    val warnings: List<String>? = null,
    val has_scale_reference: Boolean? = null,
    val is_packaged_product: Boolean? = null,
    val packaging_hint: String? = null,
    val provider: String? = null,
    val model: String? = null,
    val cached: Boolean? = null,
)
