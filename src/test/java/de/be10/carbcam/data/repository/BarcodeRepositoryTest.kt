/*
 * Looks up barcodes through BarcodeRepository against the Open Food Facts and USDA APIs of
 * ApiClient. The first source is tried first, and a miss falls through to USDA. The checks cover
 * scaling of per-100 values to the package size, decimal litres, and null when neither source
 * knows the code.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeRepositoryTest {

    private val repo = BarcodeRepository(ApiClient.openFoodFactsApi, ApiClient.usdaFoodApi)

    @Test
    fun openFoodFactsProductIsScaledToItsPackage() = runBlocking {
        val r = repo.lookup("4001234000022")!!
        assertEquals("openfoodfacts", r.source)
        assertEquals("Cola Classic", r.productName)
        assertEquals("Brausewerk Cola Classic", r.food.name)
        // 10.6 g per 100 ml in a 330 ml can, truncated.
        assertEquals(330, r.food.portion_g)
        // 10.6 × 330 / 100 = 34.98, which becomes 34 carbs after truncation.
        assertEquals(34, r.food.carbs_g)
        assertEquals("snack", r.food.category)
        assertEquals("high", r.food.confidence)
    }

    @Test
    fun decimalLitresCountWhole() = runBlocking {
        val r = repo.lookup("4001234000091")!!
        // "1,5 l" is 1500 ml, not 5 l.
        assertEquals(1500, r.food.portion_g)
        assertEquals(90, r.food.carbs_g)
    }

    @Test
    fun unknownToOpenFoodFactsFallsBackToUsda() = runBlocking {
        // This code is missing from Open Food Facts, so the lookup goes on to USDA. The install id
        // is passed along on that path.
        val r = repo.lookup("036000000016", installId = "test-install")!!
        assertEquals("usda", r.source)
        assertEquals(42, r.food.portion_g)
        assertEquals(23, r.food.carbs_g)
        assertEquals(12, r.food.fat_g)
        assertEquals(4, r.food.protein_g)
        assertEquals("medium", r.food.confidence)
        // A USDA result carries no image URL, unlike the Open Food Facts case.
        assertNull(r.imageUrl)
    }

    @Test
    fun unknownEverywhereIsNull() = runBlocking {
        assertNull(repo.lookup("0000000000000"))
    }
}
