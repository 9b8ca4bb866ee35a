/*
 * Starts one async child in the given scope per target meal, each running
 * VerlaufViewModelSimilarMealSeries.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Laedt BG-Entries + Treatments fuer ALLE Vergleichs-Mahlzeiten parallel. */
internal class VerlaufViewModelSimilarCompareSeries(
    private val targets: List<CarbCamMeal>,
    private val model: VerlaufViewModel
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ): List<Triple<Long, List<VerlaufViewModel.BgPoint>, VerlaufViewModel.MarkerSet>> {
        // awaitAll returns results in target order and fails if any child fails.
        return targets.map { meal ->
            scope.async { VerlaufViewModelSimilarMealSeries(model, meal).invoke(this) }
        }.awaitAll()
    }
}
