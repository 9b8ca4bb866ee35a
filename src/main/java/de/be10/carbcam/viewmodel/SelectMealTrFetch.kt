package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsTreatment

/**
 * Treatment fetch counterpart to [SelectMealBgFetch], over the same
 * time window around the meal.
 */
internal class SelectMealTrFetch(
    private val viewModel: VerlaufViewModel,
    private val meal: CarbCamMeal,
    private val maxForwardMin: Int,
) {
    /**
     * The 420 and maxForwardMin match SelectMealBgFetch, so both series cover the same window.
     */
    suspend operator fun invoke(): List<NsTreatment> =
        viewModel.nightscoutRepository.fetchTreatmentsAround(meal.createdAtMs, 420, maxForwardMin)
}
