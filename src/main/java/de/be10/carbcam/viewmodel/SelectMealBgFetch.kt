package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsEntry

/**
 * Fetch of BG samples around a meal, from 420 minutes before it up to
 * [maxForwardMin] minutes after it.
 */
internal class SelectMealBgFetch(
    private val viewModel: VerlaufViewModel,
    private val meal: CarbCamMeal,
    private val maxForwardMin: Int,
) {
    /**
     * The 420 is minutes before the meal (seven hours). Keep it equal to the value in
     * SelectMealTrFetch.
     */
    suspend operator fun invoke(): List<NsEntry> =
        viewModel.nightscoutRepository.fetchBgAround(meal.createdAtMs, 420, maxForwardMin)
}
