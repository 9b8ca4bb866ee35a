package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.db.PendingSaveEntity
import de.be10.carbcam.shared.api.CarbCamMeal

/**
 * Combines the NS meals with the meals of the local pending queue, newest first.
 */
internal class NsMealsMerger(private val viewModel: VerlaufViewModel) {
    suspend operator fun invoke(
        nsMeals: List<CarbCamMeal>,
        pendingSaves: List<PendingSaveEntity>,
    ): List<CarbCamMeal> {
        val pending = viewModel.loadPendingNsMeals()
        // Duplicates are not removed; sortedByDescending is stable, so on equal createdAtMs NS
        // meals stay ahead of pending ones.
        return (nsMeals + pending).sortedByDescending { it.createdAtMs }
    }
}
