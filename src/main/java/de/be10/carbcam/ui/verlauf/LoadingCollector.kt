package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to whether a refresh or a meal load is in progress.
 */
internal class LoadingCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every emitted value must be a UiState; anything else throws ClassCastException.
        val state = value as VerlaufViewModel.UiState
        // True while either a refresh or a meal load is running.
        collector.emit(state.refreshing || state.mealsLoading)
    }
}
