package de.be10.carbcam.ui.scan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  Nearby Meals Sheet
// ─────────────────────────────────────────────────────────────────────────────

private fun readSettings(settings: State<CarbCamSettings>): CarbCamSettings = settings.value

// Fetches the shared meals around the current position and collects the ids of the user's own shared meals.
// A latitude of 0.0 means no position is known yet.
private fun reload(
    scope: CoroutineScope, radiusKm: MutableState<Float>, loading: MutableState<Boolean>, visibleCount: MutableState<Int>,
    locationRepo: LocationRepository, shareRepo: ShareRepository, installId: String,
    currentLat: MutableState<Double>, currentLng: MutableState<Double>, app: CarbCamApp,
    allMeals: MutableState<List<SharedMeal>>, ownIds: MutableState<Set<String>>
) {
    // Truncated to whole kilometres and read before launching, so a 7.9 km setting queries 7 km
    // even if the slider moves during the fetch.
    val r = readRadiusKm(radiusKm).toInt()
    // Both are set before the coroutine starts, so the sheet shows loading and at most three
    // entries from the first frame.
    writeLoading(loading, true); writeVisibleCount(visibleCount, 3)
    scope.launch {
        // Coordinates are captured only while no position is known; if capture returns null,
        // latitude stays 0.0.
        if (readCurrentLat(currentLat) == 0.0) locationRepo.captureCoordinates()?.also { (lat, lng) -> writeCurrentLat(currentLat, lat); writeCurrentLng(currentLng, lng) }
        // Latitude is read again after the capture attempt. If it is still 0.0, the nearby fetch
        // is skipped and the previous list is kept.
        if (readCurrentLat(currentLat) != 0.0) {
            // A failed fetch is logged and then written as an empty list, so earlier results are
            // cleared.
            val meals = shareRepo.getNearby(readCurrentLat(currentLat), readCurrentLng(currentLng), r, "")
                .onFailure { app.container.logRepository.warn("Nearby: fetch failed (radius=$r)", it.message ?: "unknown") }
                .getOrNull()?.shared_meals.orEmpty()
            writeAllMeals(allMeals, meals)
        }
        // Both the share id and the meal id count as own, and blank ones are dropped. A failed
        // call writes an empty set. A blank installId leaves the set untouched.
        if (installId.isNotBlank()) shareRepo.getOwn(installId).getOrNull()?.shared_meals.orEmpty()
            .flatMapTo(mutableSetOf()) { listOfNotNull(it.id.takeIf(String::isNotBlank), it.meal_id.takeIf(String::isNotBlank)) }.also { writeOwnIds(ownIds, it) }
        // Cleared only after both requests have finished, even if either one failed.
        writeLoading(loading, false)
        // The list grows from three entries to all of them after 300 ms, e.g. eight meals show 3
        // and then 8. With three or fewer meals, the count stays at 3.
        if (readAllMeals(allMeals).size > 3) { delay(300); writeVisibleCount(visibleCount, readAllMeals(allMeals).size) }
    }
}

/**
 * Each accessor goes straight to the state's value, so every write recomposes the readers.
 */
private fun readAllMeals(allMeals: androidx.compose.runtime.MutableState<List<SharedMeal>>): List<SharedMeal> = allMeals.value
private fun writeAllMeals(allMeals: androidx.compose.runtime.MutableState<List<SharedMeal>>, value: List<SharedMeal>) { allMeals.value = value }
private fun readVisibleCount(visibleCount: androidx.compose.runtime.MutableState<Int>): Int = visibleCount.value
private fun writeVisibleCount(visibleCount: androidx.compose.runtime.MutableState<Int>, value: Int) { visibleCount.value = value }
private fun readLoading(loading: androidx.compose.runtime.MutableState<Boolean>): Boolean = loading.value
private fun writeLoading(loading: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { loading.value = value }
private fun readRadiusKm(radiusKm: androidx.compose.runtime.MutableState<Float>): Float = radiusKm.value
private fun writeRadiusKm(radiusKm: androidx.compose.runtime.MutableState<Float>, value: Float) { radiusKm.value = value }
private fun readRadiusSeeded(radiusSeeded: androidx.compose.runtime.MutableState<Boolean>): Boolean = radiusSeeded.value
private fun writeRadiusSeeded(radiusSeeded: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { radiusSeeded.value = value }
private fun readFullscreenPhotoUrl(fullscreenPhotoUrl: androidx.compose.runtime.MutableState<String>): String = fullscreenPhotoUrl.value
private fun writeFullscreenPhotoUrl(fullscreenPhotoUrl: androidx.compose.runtime.MutableState<String>, value: String) { fullscreenPhotoUrl.value = value }
private fun readCurrentLat(currentLat: androidx.compose.runtime.MutableState<Double>): Double = currentLat.value
private fun writeCurrentLat(currentLat: androidx.compose.runtime.MutableState<Double>, value: Double) { currentLat.value = value }
private fun readCurrentLng(currentLng: androidx.compose.runtime.MutableState<Double>): Double = currentLng.value
private fun writeCurrentLng(currentLng: androidx.compose.runtime.MutableState<Double>, value: Double) { currentLng.value = value }
private fun readOwnIds(ownIds: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = ownIds.value
private fun writeOwnIds(ownIds: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { ownIds.value = value }
private fun readMealToDelete(mealToDelete: androidx.compose.runtime.MutableState<SharedMeal?>): SharedMeal? = mealToDelete.value
private fun writeMealToDelete(mealToDelete: androidx.compose.runtime.MutableState<SharedMeal?>, value: SharedMeal?) { mealToDelete.value = value }
private fun readDeletingId(deletingId: androidx.compose.runtime.MutableState<String?>): String? = deletingId.value
private fun writeDeletingId(deletingId: androidx.compose.runtime.MutableState<String?>, value: String?) { deletingId.value = value }

private fun readSearchQuery(searchQuery: androidx.compose.runtime.MutableState<String>): String = searchQuery.value
private fun writeSearchQuery(searchQuery: androidx.compose.runtime.MutableState<String>, value: String) { searchQuery.value = value }
private fun readMapMode(mapMode: androidx.compose.runtime.MutableState<Boolean>): Boolean = mapMode.value
private fun writeMapMode(mapMode: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { mapMode.value = value }
private fun readSelectedMeal(selectedMeal: androidx.compose.runtime.MutableState<SharedMeal?>): SharedMeal? = selectedMeal.value
private fun writeSelectedMeal(selectedMeal: androidx.compose.runtime.MutableState<SharedMeal?>, value: SharedMeal?) { selectedMeal.value = value }
