package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.util.SharedInsightEngine
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector für die Verlaufs-Charts. Bildet jeden UiState-Emit auf seine
 * `insightSamples` ab und reicht sie an den nachgelagerten Collector weiter.
 */
private class InsightSamplesCollector<T>(
    private val collector: FlowCollector<Map<Long, SharedInsightEngine.MealSample>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be a VerlaufViewModel.UiState at runtime; any other value throws
        // ClassCastException instead of being emitted.
        val current = (value as VerlaufViewModel.UiState).insightSamples
        collector.emit(current)
    }
}
