/*
 * Holds one analyzed food item for serialization; name, portion and carb grams are required, every
 * other field defaults to null so absent keys still decode, and each numeric field is read through
 * LenientInt.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedFood(
    val name: String,
    @Serializable(with = LenientInt::class)
    val portion_g: Int,
    @Serializable(with = LenientInt::class)
    val carbs_g: Int,
    val confidence: String? = null,
    @Serializable(with = LenientInt::class)
    val gi: Int? = null,
    @Serializable(with = LenientInt::class)
    val count: Int? = null,
    val count_certain: Boolean? = null,
    val corrected: Boolean? = null,
    val category: String? = null,
    val notes: String? = null,
    @Serializable(with = LenientInt::class)
    val fat_g: Int? = null,
    @Serializable(with = LenientInt::class)
    val protein_g: Int? = null,
    @Serializable(with = LenientInt::class)
    val kcal: Int? = null,
    @Serializable(with = LenientInt::class)
    val suggested_carbs_g: Int? = null,
    val suggested_source: String? = null,
    val needs_user_choice: Boolean? = null,
) {
    /**
     * Uses kcal when present, else 4 per gram of carbs and protein plus 9 per gram of fat,
     * treating missing values as zero; 30 g carbs and 10 g fat give 210.
     */
    val computedKcal: Int
        get() = kcal ?: (carbs_g * 4 + (fat_g ?: 0) * 9 + (protein_g ?: 0) * 4)
}
