/*
 * Holds one parsed analysis result: a list of foods plus optional reported totals, read leniently
 * through LenientInt. The computed getters recompute totals from the per-food values on every read
 * and hand both the reported and summed figures to SharedNutritionSanity, which decides the
 * returned number.
 */
package de.be10.carbcam.shared.api

import de.be10.carbcam.shared.util.SharedNutritionSanity
import kotlinx.serialization.Serializable

@Serializable
data class AnalysisPayload(
    val foods: List<AnalyzedFood>,
    val description: String? = null,
    val notes: String? = null,
    val fpe: FpeData? = null,
    // Nullable; bereinigte Werte ueber die *Computed-Properties lesen.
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
    val portion_basis: String? = null,
    val used_provider: String? = null,
    val used_model: String? = null,
) {
    val totalKcalComputed: Int
        get() {
            // Uses 4 kcal per gram of carbs and protein and 9 per gram of fat, counting missing
            // fat or protein as 0; for example, 10 g carbs and 5 g fat with no protein give 85
            // kcal.
            val itemKcal = foods.sumOf {
                (it.carbs_g * 4) +
                    ((it.fat_g ?: 0) * 9) +
                    ((it.protein_g ?: 0) * 4)
            }
            return SharedNutritionSanity.sanitizeKcal(total_kcal, itemKcal)
        }

    val totalFatGComputed: Int
        get() {
            val sumFat = foods.sumOf { it.fat_g ?: 0 }
            // The kcal reference is rebuilt from the reported kcal and all three summed macros on
            // each read; nothing is cached.
            val kcalRef = SharedNutritionSanity.kcalReference(
                total_kcal,
                foods.sumOf { it.carbs_g },
                sumFat,
                foods.sumOf { it.protein_g ?: 0 },
            )
            // The 9 is fat's kcal-per-gram factor, matching the sum above; the protein getter
            // passes 4.
            return SharedNutritionSanity.sanitizeMacroTotal(total_fat_g, sumFat, kcalRef, 9)
        }

    val totalProteinGComputed: Int
        get() {
            val sumProtein = foods.sumOf { it.protein_g ?: 0 }
            val kcalRef = SharedNutritionSanity.kcalReference(
                total_kcal,
                foods.sumOf { it.carbs_g },
                foods.sumOf { it.fat_g ?: 0 },
                sumProtein,
            )
            return SharedNutritionSanity.sanitizeMacroTotal(total_protein_g, sumProtein, kcalRef, 4)
        }
}
