/*
 * Forwards the meal list of each UiState to the wrapped collector, repeats included, without
 * filtering.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps UiState to its meals.
 */
internal class MealsCollector<T>(
    private val collector: FlowCollector<List<CarbCamMeal>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values of any other type make this cast throw.
        val state = value as VerlaufViewModel.UiState
        collector.emit(state.meals)
    }
}
