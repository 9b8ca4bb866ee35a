/*
 * Passes each UiState's dayAnalysisLabel to the wrapped collector, one emission per upstream
 * value.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its dayAnalysisLabel.
 */
internal class DayAnalysisLabelCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as VerlaufViewModel.UiState
        // A null label is forwarded as is rather than skipped.
        collector.emit(state.dayAnalysisLabel)
    }
}
