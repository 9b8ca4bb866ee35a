/*
 * Checks that computeFullBundle sums each meal's effective carbs into the stats and the daily and
 * monthly charts. It also checks that the bundle survives encode and decode unchanged and that its
 * mealsHash follows the meal list.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsTreatment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedStatsCacheTest {

    /**
     * Builds a meal from a treatment dated agoMs before now; fromTreatment returns a nullable
     * meal, so the helper asserts one was parsed.
     */
    private fun meal(id: String, agoMs: Long, foods: List<NoteEncoderFoodInput>, userCarbs: Int? = null, kcal: Int? = null) =
        CarbCamMeal.fromTreatment(
            NsTreatment(
                _id = id,
                date = System.currentTimeMillis() - agoMs,
                notes = SharedMealNoteEncoder.buildNote(foods, userCarbs = userCarbs, kcal = kcal),
            )
        )!!

    @Test
    fun bundleSumsEffectiveCarbsAndRoundTripsThroughItsJson() {
        val hour = 3_600_000L
        val meals = listOf(
            meal("a", hour, listOf(NoteEncoderFoodInput("Brot", 80, 38)), userCarbs = 40, kcal = 300),
            meal("b", 2 * hour, listOf(NoteEncoderFoodInput("Apfel", 150, 18))),
            meal("c", 10 * 24 * hour, listOf(NoteEncoderFoodInput("Brot", 60, 28))),
        )
        val bundle = SharedStatsCache.computeFullBundle(meals, "30d", 7)
        assertEquals(3, bundle.stats.totalMeals)
        // Meal a counts its user value of 40, not the food's 38, so the total is 40 + 18 + 28 =
        // 86.
        assertEquals(40 + 18 + 28, bundle.stats.totalCarbs)
        // Meal c lies 10 days back, so only a and b fall in the last 7 days.
        assertEquals(2, bundle.stats.last7Meals)
        assertEquals(FoodStat("Brot", 2), bundle.stats.topFoods.first())
        // One bar per day for the 7 days requested.
        assertEquals(7, bundle.dailyBars.size)
        // The 30-day chart still holds meal c, so it sums to the same 86.
        assertEquals(40 + 18 + 28, bundle.chartDataMonth.sumOf { it.kh.toInt() })

        assertEquals(bundle, SharedStatsCache.decode(SharedStatsCache.encode(bundle)))
        // Text that is not JSON decodes to null, not to an exception.
        assertNull(SharedStatsCache.decode("not json"))
        // Dropping meal a must change the hash, so a cached bundle can be told apart from the
        // current meals.
        assertNotEquals(bundle.mealsHash, SharedStatsCache.computeFullBundle(meals.drop(1), "30d", 7).mealsHash)
    }
}
