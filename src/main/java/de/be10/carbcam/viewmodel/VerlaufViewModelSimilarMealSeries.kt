/*
 * For one meal, returns its timestamp, BG points and marker set. Each part is read from its own
 * cache keyed by createdAtMs and fetched from Nightscout only on a miss, so one can hit while the
 * other is loaded.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import kotlinx.coroutines.CoroutineScope

/**
 * Laedt (ueber die Caches) NS-BG-Entries und Treatments fuer EIN
 * Vergleichs-Mahlzeit-Fenster und baut die BgPoint-Liste samt Markern.
 */
internal class VerlaufViewModelSimilarMealSeries(
    private val model: VerlaufViewModel,
    private val meal: CarbCamMeal
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ): Triple<Long, List<VerlaufViewModel.BgPoint>, VerlaufViewModel.MarkerSet> {
        var points = model.mealBgCache[meal.createdAtMs]
        var markerSet = model.mealMarkerCache[meal.createdAtMs]
        if (points == null) {
            val entries = model.nightscoutRepository.fetchBgAround(meal.createdAtMs, 420, 720)
            // relMin is minutes relative to the meal; a reading 90,000 ms before it gets -1.5.
            // Points are sorted ascending by this value.
            points = entries.map { e ->
                VerlaufViewModel.BgPoint(
                    ((e.date - meal.createdAtMs) / 60000.0).toFloat(),
                    e.sgv.toFloat(),
                    e.date
                )
            }.sortedBy { it.relMin }
            model.mealBgCache[meal.createdAtMs] = points
        }
        if (markerSet == null) {
            val tx = model.nightscoutRepository.fetchTreatmentsAround(
                meal.createdAtMs, 420, 720
            )
            val parsed = model.parseTreatmentsToMarkers(tx, meal.createdAtMs, meal.nsId)
            markerSet = VerlaufViewModel.MarkerSet(parsed.first, parsed.second, parsed.third)
            model.mealMarkerCache[meal.createdAtMs] = markerSet
        }
        // Stats are recorded on every call, whether the points came from the cache or were
        // fetched.
        model.recordMealStatsFromPoints(meal.createdAtMs, points)
        return Triple(meal.createdAtMs, points, markerSet)
    }
}
