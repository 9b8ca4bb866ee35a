/*
 * Each tick resets expired to false in the feedback state; the emitted tick value itself is
 * unused.
 */
package de.be10.carbcam.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FeedbackTickCollector(private val vm: FeedbackViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        vm._state.update { it.copy(expired = false) }
    }
}
