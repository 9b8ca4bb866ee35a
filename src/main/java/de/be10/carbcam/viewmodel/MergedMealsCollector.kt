package de.be10.carbcam.viewmodel

import androidx.lifecycle.viewModelScope

import de.be10.carbcam.shared.api.CarbCamMeal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Publishes the merged meals and starts the similarCounts computation for them. */
internal class MergedMealsCollector(private val viewModel: VerlaufViewModel) : FlowCollector<List<CarbCamMeal>> {
    override suspend fun emit(merged: List<CarbCamMeal>) {
        // Meals are published even when empty; an empty list leaves the job and similarCounts
        // untouched.
        viewModel._state.update { it.copy(meals = merged) }
        // similarCounts run in their own background job so the meals flow isn't
        // blocked; they are only recomputed when the set of createdAtMs changes.
        if (merged.isNotEmpty()) {
            // A newer list cancels the running computation, so an older list's counts are dropped
            // at its next ensureActive.
            viewModel.similarCountsJob?.cancel()
            viewModel.similarCountsJob = viewModel.viewModelScope.launch(Dispatchers.Default) {
                // Wait until no scan is running.
                viewModel.awaitScanIdle()
                // Stops here if a newer list arrived while waiting for the scan.
                ensureActive()
                viewModel.preloadLocalPhotos(merged)
                // The mutex serializes the key check and the state update.
                viewModel.similarCountsMutex.withLock {
                    // Sorted so the key ignores list order: createdAtMs 300,100 and 100,300 both
                    // give "100,300".
                    val sigKey = merged.map { it.createdAtMs }.sorted().joinToString(",")
                    if (sigKey != viewModel.lastSimilarCountsKey) {
                        val counts = viewModel.computeSimilarCounts(merged)
                        // Checked before storing the key, so a cancelled run leaves
                        // lastSimilarCountsKey unchanged and the next list recomputes.
                        ensureActive()
                        viewModel.lastSimilarCountsKey = sigKey
                        viewModel._state.update { it.copy(similarCounts = counts) }
                    }
                }
            }
        }
    }
}
