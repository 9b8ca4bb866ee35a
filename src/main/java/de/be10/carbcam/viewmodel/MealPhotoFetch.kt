package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal

/** Loads the photo URLs of one meal; a failure is logged and yields an empty list. */
private class MealPhotoFetch(private val meal: CarbCamMeal, private val viewModel: VerlaufViewModel) {
    suspend operator fun invoke(): Pair<Long, List<String>> {
        val urls = try {
            viewModel.photoRepository.loadPhotosForMeal(meal)
        } catch (t: Throwable) {
            viewModel.logRepository.warn(
                "Verlauf: Photo-Fetch Fehler",
                "meal=${meal.createdAtMs} filenames=${meal.photoFilenames} err=${t.message}"
            )
            // A failure still returns a pair for this meal, with no URLs; nothing is rethrown.
            emptyList()
        }
        // Paired with createdAtMs so the URLs can be matched back to their meal.
        return meal.createdAtMs to urls
    }
}

/** The photos of one meal for the first preload phase and the gallery. */
internal suspend fun loadPhase1Photos(meal: CarbCamMeal, viewModel: VerlaufViewModel): Pair<Long, List<String>> =
    MealPhotoFetch(meal, viewModel)()
