/*
 * Forwards each UiState's profileChangeComparison, possibly null, to the wrapped collector, one
 * emission per upstream value.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.util.SharedDoctorComparison
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its profileChangeComparison.
 */
internal class ProfileChangeCollector<T>(
    private val collector: FlowCollector<SharedDoctorComparison.PeriodComparison?>,
) : FlowCollector<T> {
    /**
     * Suspends until the wrapped collector returns, so upstream waits on it.
     */
    override suspend fun emit(value: T) {
        val state = value as VerlaufViewModel.UiState
        collector.emit(state.profileChangeComparison)
    }
}
