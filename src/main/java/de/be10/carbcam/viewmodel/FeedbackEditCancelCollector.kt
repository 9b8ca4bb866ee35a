package de.be10.carbcam.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class FeedbackEditCancelCollector(private val vm: FeedbackViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val st = vm._state.value
        // Nur aufräumen, wenn der User wirklich etwas angefangen hat.
        if (st.composeMode || st.editingServerId != null || st.form.foods.isNotEmpty() || st.form.note.isNotEmpty()) {
            // The emitted value is ignored; an untouched, empty form is left as it is.
            vm.cancelEdit()
        }
    }
}
