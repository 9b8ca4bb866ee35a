/*
 * Mirrors each emitted feedback list into the view model state as history, replacing the previous
 * list.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.db.FeedbackEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Flow collectors des FeedbackViewModel. */

internal class FeedbackListCollector(private val vm: FeedbackViewModel) : FlowCollector<List<FeedbackEntity>> {
    override suspend fun emit(value: List<FeedbackEntity>) {
        // update applies the copy atomically, so the other state fields stay intact.
        vm._state.update { it.copy(history = value) }
    }
}
