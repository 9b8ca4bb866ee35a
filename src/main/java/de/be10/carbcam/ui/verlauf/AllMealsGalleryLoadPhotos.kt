package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.CoroutineScope

/** Stellt sicher, dass die Fotos dieser Mahlzeit für die Galerie geladen werden. */
class AllMealsGalleryLoadPhotos(
    private val vm: VerlaufViewModel,
    private val meal: CarbCamMeal,
) {
    /**
     * Runs in the coroutine of the page's LaunchedEffect, once per meal shown on that page.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.ensurePhotosForGallery(meal)
    }
}
