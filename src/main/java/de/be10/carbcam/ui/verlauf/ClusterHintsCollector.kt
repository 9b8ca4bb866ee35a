/*
 * Forwards the cluster hints of each UiState value to a wrapped collector, one emission per
 * upstream value.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.util.SharedClusterPattern
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its clusterHints.
 */
internal class ClusterHintsCollector<T>(
    private val collector: FlowCollector<List<SharedClusterPattern.ClusterHint>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a UiState, null included, makes this cast throw.
        val state = value as VerlaufViewModel.UiState
        collector.emit(state.clusterHints)
    }
}
