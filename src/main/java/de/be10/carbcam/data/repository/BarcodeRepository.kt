/*
 * Looks up a product by barcode in OpenFoodFacts, falls back to USDA, and turns per-100 g nutrient
 * values into per-portion grams inside an AnalyzedFood. The repository also cross-checks a carb
 * value for a food name, using USDA and then an OpenFoodFacts name search. Each network failure is
 * caught, optionally logged, and becomes a null result, so callers treat "not found" and "failed"
 * the same way.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.OpenFoodFactsApi
import de.be10.carbcam.data.api.UsdaFoodApi
import de.be10.carbcam.shared.api.AnalyzedFood
import de.be10.carbcam.shared.api.UsdaNutrient
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import kotlin.math.roundToInt

/**
 * If logRepository is null, failures are dropped without a warning.
 */
class BarcodeRepository(
    private val offApi: OpenFoodFactsApi,
    private val usdaApi: UsdaFoodApi,
    private val logRepository: LogRepository? = null,
) {

    data class BarcodeResult(
        val food: AnalyzedFood,
        val productName: String,
        val brand: String?,
        val source: String,  // "openfoodfacts" or "usda"
        val imageUrl: String?,
    )

    /**
     * Any null from the OpenFoodFacts path triggers the USDA lookup, not only a missing product: a
     * call failure, a non-success response, a status other than 1, a blank name, or missing carbs.
     */
    suspend fun lookup(barcode: String, installId: String = ""): BarcodeResult? {
        // Try OpenFoodFacts first
        val offResult = lookupOff(barcode)
        if (offResult != null) return offResult

        // Fallback to USDA
        return lookupUsda(barcode, installId, I18n.lang)
    }

    private suspend fun lookupOff(barcode: String): BarcodeResult? {
        // runCatching turns a thrown call into null after logging, so one source's outage does not
        // stop the USDA fallback.
        val response = runCatching { offApi.getProduct(barcode) }
            .onFailure { logRepository?.warn("Barcode: OFF getProduct fehlgeschlagen",
                "barcode=$barcode error=${it.message}") }
            .getOrNull() ?: return null
        if (!response.isSuccessful) return null
        val body = response.body() ?: return null
        if (body.status != 1) return null
        val product = body.product ?: return null
        // A blank product name rejects the whole product, which sends lookup on to USDA.
        val name = product.product_name?.takeIf { it.isNotBlank() } ?: return null
        val nutriments = product.nutriments ?: return null
        // A product without a carb value is rejected rather than reported as 0 g.
        val carbs100 = nutriments.carbohydrates_100g ?: return null  // null, NICHT 0.0
        // Without a parsable quantity, the portion is 100 g, so the per-100 g values pass through
        // unchanged.
        val portionG = parseQuantityG(product.quantity) ?: 100
        // toInt truncates. For example, 12.5 g per 100 g with a portion of 250 gives 31.25, stored
        // as 31.
        val carbsG = (carbs100 * portionG / 100.0).toInt()
        val fatG = nutriments.fat_100g?.let { (it * portionG / 100.0).toInt() }
        val proteinG = nutriments.proteins_100g?.let { (it * portionG / 100.0).toInt() }
        // Takes energy_kcal_100g first and uses energyKcal100g only when the first is null.
        val kcal = (nutriments.energy_kcal_100g ?: nutriments.energyKcal100g)
            ?.let { (it * portionG / 100.0).toInt() }
        // The brand is prefixed to the name unless the name already contains it, compared
        // case-insensitively.
        return BarcodeResult(
            food = AnalyzedFood(
                name = if (product.brands != null && !name.contains(product.brands, ignoreCase = true))
                    "${product.brands} $name" else name,
                portion_g = portionG,
                carbs_g = carbsG,
                confidence = "high",
                category = "snack",
                fat_g = fatG,
                protein_g = proteinG,
                kcal = kcal,
            ),
            productName = name,
            brand = product.brands,
            source = "openfoodfacts",
            imageUrl = product.image_front_url,
        )
    }

    /**
     * Sends the barcode to the USDA search and uses only the first food in the response.
     */
    private suspend fun lookupUsda(barcode: String, installId: String = "", lang: String = "de"): BarcodeResult? {
        val response = runCatching { usdaApi.searchByBarcode(lang = lang, barcode = barcode,
            installId = installId, version = AppVersion.current) }
            .onFailure { logRepository?.warn("Barcode: USDA searchByBarcode fehlgeschlagen",
                "barcode=$barcode lang=$lang error=${it.message}") }
            .getOrNull() ?: return null
        if (!response.isSuccessful) return null
        val foods = response.body()?.foods ?: return null
        val food = foods.firstOrNull() ?: return null
        val name = food.description?.takeIf { it.isNotBlank() } ?: return null

        // Nutrients can be null; default to empty list to avoid NPE in nutrient100g().
        val nutrients = food.foodNutrients.orEmpty()

        // null, NICHT 0.0 — fehlende Carbs sind "unbekannt", nicht "0 g".
        val carbs100 = nutrient100g(nutrients, "Carbohydrate") ?: return null
        // Fat, protein and energy are optional. A missing entry leaves the matching AnalyzedFood
        // field null.
        val fat100 = nutrient100g(nutrients, "Total lipid")
        val protein100 = nutrient100g(nutrients, "Protein")
        val energy100 = nutrient100g(nutrients, "Energy")

        // servingSize is truncated to whole grams. When it is absent, the portion is 100.
        val portionG = food.servingSize?.toInt() ?: 100
        val carbsG = (carbs100 * portionG / 100).toInt()

        // Unlike the OpenFoodFacts path, brandOwner is always prefixed, even when the description
        // already contains it. No image URL is returned.
        return BarcodeResult(
            food = AnalyzedFood(
                name = if (food.brandOwner != null) "${food.brandOwner} $name" else name,
                portion_g = portionG,
                carbs_g = carbsG,
                confidence = "medium",
                category = "snack",
                fat_g = fat100?.let { (it * portionG / 100).toInt() },
                protein_g = protein100?.let { (it * portionG / 100).toInt() },
                kcal = energy100?.let { (it * portionG / 100).toInt() },
            ),
            productName = name,
            brand = food.brandOwner,
            source = "usda",
            imageUrl = null,
        )
    }

    /**
     * carbsPer100g is the raw value from the source and is not scaled to a portion.
     */
    data class NutritionCheck(
        val carbsPer100g: Double,
        val name: String,
        val source: String,
    )

    /** Cross-checks carb value for an already-identified food name.
     *  Tries USDA first, then OpenFoodFacts search. Returns null if nothing found. */
    suspend fun crossCheckFood(foodName: String): NutritionCheck? {
        // 1. Try USDA text search
        val usdaResponse = runCatching { usdaApi.searchByBarcode(
            lang = I18n.lang, barcode = foodName, installId = "", version = AppVersion.current) }
            .onFailure { logRepository?.warn("Barcode: USDA Textsuche fehlgeschlagen",
                "name=$foodName error=${it.message}") }
            .getOrNull()
        /**
         * The food name is sent in the barcode parameter of the USDA search. A failed or
         * unsuccessful response falls through to the OpenFoodFacts search.
         */
        if (usdaResponse != null && usdaResponse.isSuccessful) {
            val usdaFood = usdaResponse.body()?.foods?.firstOrNull()
            if (usdaFood != null) {
                val carbs = usdaFood.foodNutrients.orEmpty()
                    .firstOrNull { it.nutrientName?.contains("Carbohydrate", ignoreCase = true) == true }
                    ?.value
                // A USDA hit with carbs but no description does not return here and also falls
                // through to OpenFoodFacts.
                if (carbs != null && usdaFood.description != null) {
                    return NutritionCheck(carbs, usdaFood.description, "usda")
                }
            }
        }
        // 2. Fallback: OpenFoodFacts name search
        val offResponse = runCatching { offApi.searchByName(foodName) }
            .onFailure { logRepository?.warn("Barcode: OFF searchByName fehlgeschlagen",
                "name=$foodName error=${it.message}") }
            .getOrNull()
            ?: return null
        /**
         * From this point on, every failure returns null, because no source is left to try.
         */
        if (!offResponse.isSuccessful) return null
        val products = offResponse.body()?.products ?: return null
        /**
         * Returns the first product that has both a carb value and a name, skipping earlier
         * incomplete ones.
         */
        val match = products.firstNotNullOfOrNull { product ->
            val carbs = product.nutriments?.carbohydrates_100g ?: return@firstNotNullOfOrNull null
            val name = product.product_name ?: return@firstNotNullOfOrNull null
            NutritionCheck(carbs, name, "openfoodfacts")
        }
        return match
    }

    /**
     * Matches the first nutrient whose name contains the keyword, ignoring case. Nutrients with a
     * null name are skipped.
     */
    private fun nutrient100g(nutrients: List<UsdaNutrient>, keyword: String): Double? {
        return nutrients.firstOrNull {
            it.nutrientName?.contains(keyword, ignoreCase = true) == true
        }?.value
    }

    /** Extracts gram value from OFF quantity strings like "100g", "250 ml", "330 ml". */
    private fun parseQuantityG(quantity: String?): Int? {
        if (quantity.isNullOrBlank()) return null
        // Only the first number followed by a unit is used. For example, "2 x 33 cl" gives 33 cl.
        val match = Regex("""(\d+(?:[.,]\d+)?)\s*(ml|g|cl|l)""", RegexOption.IGNORE_CASE).find(quantity.trim()) ?: return null
        // A comma decimal becomes a dot, so "1,5 l" parses as 1.5. Values above Int.MAX_VALUE give
        // null.
        val value = match.groupValues[1].replace(',', '.').toDoubleOrNull()
            ?.takeIf { it <= Int.MAX_VALUE } ?: return null
        // Scales to grams and rounds. "33 cl" gives 330, "1,5 l" gives 1500, and a scaled value
        // above Int.MAX_VALUE is clamped by roundToInt.
        return (when (match.groupValues[2].lowercase()) {
            "g" -> value
            "ml" -> value        // approximate: 1 ml ≈ 1 g
            "cl" -> value * 10   // 1 cl = 10 ml
            "l" -> value * 1000  // 1 l = 1000 ml
            else -> value
        }).roundToInt()
    }
}
