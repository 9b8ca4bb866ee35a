/*
 * Deletes a meal's data by first pushing a pending soft delete to Nightscout, then deleting its
 * photos through photoRepository.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal

import kotlinx.coroutines.flow.first

internal suspend fun VerlaufViewModel.deleteMealData(meal: CarbCamMeal) {
    // runCatching swallows any failure here, so photo deletion still runs.
    runCatching { nightscoutRepository.pushPendingSoftDelete(meal.nsId) }
    val nsUrl = runCatching {
        // A blank URL becomes null, and a failed settings read also yields null.
        settingsStore.data.first().effectiveUrl.ifBlank { null }
    }.getOrNull()
    photoRepository.deleteForMeal(
        meal.createdAtMs, meal.entryId,
        meal.photoFilenames, meal.nsId, nsUrl
    )
}
