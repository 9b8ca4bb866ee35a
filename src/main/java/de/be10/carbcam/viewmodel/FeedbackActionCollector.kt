/*
 * Forwards FeedbackFor actions from the meal action bus into FeedbackViewModel; every other action
 * type is ignored.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.repository.MealActionBus
import kotlinx.coroutines.flow.FlowCollector

internal class FeedbackActionCollector(private val vm: FeedbackViewModel) : FlowCollector<MealActionBus.Action> {
    override suspend fun emit(value: MealActionBus.Action) {
        // The action is consumed only after its meal has been applied; actions ignored here are
        // left unconsumed.
        if (value is MealActionBus.Action.FeedbackFor) { vm.applyFeedbackFromMeal(value.meal); vm.mealActionBus.consume() }
    }
}
