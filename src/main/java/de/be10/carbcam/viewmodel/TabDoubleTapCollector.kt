package de.be10.carbcam.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Forwards double-tap signals on the Verlauf tab to viewModel.onTabDoubleTap(). */
internal class TabDoubleTapCollector(private val viewModel: VerlaufViewModel) : FlowCollector<Long> {
    /**
     * The emitted value is ignored; every emission counts as one double-tap.
     */
    override suspend fun emit(value: Long) = viewModel.onTabDoubleTap()
}
