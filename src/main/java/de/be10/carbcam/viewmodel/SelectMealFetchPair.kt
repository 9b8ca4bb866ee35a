package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsTreatment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs the BG and treatments fetch for a selected meal in parallel and
 * returns both results as a pair.
 */
internal class SelectMealFetchPair(
    private val viewModel: VerlaufViewModel,
    private val meal: CarbCamMeal,
    private val maxForwardMin: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<List<NsEntry>, List<NsTreatment>> {
        val bgDef = scope.async { SelectMealBgFetch(viewModel, meal, maxForwardMin)() }
        val trDef = scope.async { SelectMealTrFetch(viewModel, meal, maxForwardMin)() }
        // Both fetches start before the first await, so total time is about that of the slower
        // one. An exception from either is rethrown at its await.
        return bgDef.await() to trDef.await()
    }
}
