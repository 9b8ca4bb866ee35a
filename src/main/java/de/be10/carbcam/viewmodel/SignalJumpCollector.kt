package de.be10.carbcam.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * On a navigation signal: refreshes silently, waits for the refresh job,
 * and then jumps to the signalled meal.
 */
internal class SignalJumpCollector(private val viewModel: VerlaufViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val job = viewModel.refresh(true)
        // The collector suspends until the refresh ends, which also holds back the next signal
        // meanwhile.
        job.join()
        // Only timestamps after 2020-01-01 UTC are treated as meal times.
        if (value > 1577836800000L) {
            viewModel.jumpToMeal(value, true)
        }
    }
}
