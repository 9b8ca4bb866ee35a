package de.be10.carbcam.ui.scan

import androidx.compose.runtime.MutableState
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedMeal

/**
 * Removes [target] from the shared meals. On success the meal is dropped from
 * the loaded list, the caller's own ids and the current selection; on failure
 * a warning is logged and the local state is left as it is.
 */
private suspend fun unshareNearbyMeal(
    repository: ShareRepository,
    installId: String,
    target: SharedMeal,
    app: CarbCamApp,
    allMeals: MutableState<List<SharedMeal>>,
    ownIds: MutableState<Set<String>>,
    selectedMeal: MutableState<SharedMeal?>,
    deletingId: MutableState<String?>,
) {
    // The server key is meal_id, falling back to id when meal_id is blank. Both keys are removed
    // from ownIds below, since either one may have been recorded there.
    val id = target.meal_id.ifBlank { target.id }
    repository.unshare(installId, id).fold(
        onSuccess = {
            allMeals.value = allMeals.value.filterNot { it.id == target.id }
            ownIds.value = ownIds.value - target.id - target.meal_id

            if (selectedMeal.value?.id == target.id) selectedMeal.value = null
        },
        onFailure = {
            app.container.logRepository.warn("Nearby: unshare failed", it.message ?: "unknown")
        },
    )
    // Cleared after both success and failure, so the deleting state always ends once the call
    // returns.
    deletingId.value = null
}
