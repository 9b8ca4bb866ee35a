/*
 * Passes each UiState's dayAnalysis to the wrapped collector, one emission per upstream value.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its dayAnalysis.
 */
internal class DayAnalysisCollector<T>(
    private val collector: FlowCollector<VerlaufViewModel.BgAnalysisState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws for any value that is not a UiState.
        val state = value as VerlaufViewModel.UiState
        collector.emit(state.dayAnalysis)
    }
}
