package de.be10.carbcam.data.repository

import android.net.Uri
import de.be10.carbcam.shared.api.CarbCamMeal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tiny pub/sub for meal actions. Holds a single pending action until
 * consume() clears it, giving one-shot semantics.
 */
class MealActionBus {
    private val _pending = MutableStateFlow<Action?>(null)
    val pending: StateFlow<Action?> = _pending.asStateFlow()

    /**
     * Replaces any action not yet consumed; only the latest survives.
     */
    fun post(action: Action) { _pending.value = action }
    /**
     * Call after handling; StateFlow skips equal values, so reposting an equal action or
     * GeneralFeedback while pending emits nothing.
     */
    fun consume() { _pending.value = null }

    sealed class Action {
        /** Edit a meal in the scan screen, with its photos. */
        data class EditInScan(val meal: CarbCamMeal, val photoUris: List<Uri>) : Action()

        /** Give feedback for a meal, with its photos. */
        data class FeedbackFor(val meal: CarbCamMeal, val photoUris: List<Uri>) : Action()

        /** Feedback not tied to a specific meal. */
        object GeneralFeedback : Action()

        /** Combine several meals in the scan screen. */
        data class CombineInScan(val meals: List<CarbCamMeal>) : Action()
    }
}
