/*
 * Passes each UiState's refreshing flag to the wrapped collector, emitting the same value again
 * when it repeats.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its refreshing flag.
 */
internal class RefreshingCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as VerlaufViewModel.UiState
        collector.emit(state.refreshing)
    }
}
