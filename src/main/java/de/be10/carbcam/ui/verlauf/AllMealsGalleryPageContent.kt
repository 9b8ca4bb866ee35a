/*
 * Renders one page of a meal photo pager. Each page starts a photo load keyed by the meal's
 * creation time. It then reads the shared UiState's photo map and loading set under that same key
 * and shows the chosen photo, a spinner or a fallback icon.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.components.dataUrlToModel
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.viewmodel.VerlaufViewModel
import androidx.compose.runtime.LaunchedEffect

/**
 * Eine Pager-Seite der Galerie: zeigt das passende Foto der Mahlzeit, während des Ladens
 * einen Fortschrittsindikator, sonst ein Platzhalter-Icon. Nur plausible Bild-Quellen
 * (http(s) oder `data:`, länger als 40 Zeichen) werden geladen.
 */
class AllMealsGalleryPageContent(
    private val items: List<Triple<String, Int, CarbCamMeal>>,
    private val vm: VerlaufViewModel,
    private val state: State<VerlaufViewModel.UiState>,
) {
    @Composable
    operator fun invoke(pager: PagerScope, page: Int) {
        // The triple's second value is the photo index within its meal; pages outside the list
        // render nothing.
        val (_, localIdx, meal) = items.getOrNull(page) ?: return

        // Keyed on createdAtMs, so the load reruns only when the page shows another meal, not on
        // every recomposition.
        LaunchedEffect(meal.createdAtMs) {
            AllMealsGalleryLoadPhotos(vm, meal).invoke(this)
        }

        val urls: List<String> = state.value.photos[meal.createdAtMs] ?: emptyList()
        val loading = state.value.photosLoading.contains(meal.createdAtMs)
        // Duplicates are dropped, so indices count distinct usable photos rather than raw entries.
        val validUrls = urls
            .filter { it.isNotBlank() && it.length > 40 &&
                (it.startsWith("data:") || it.startsWith("http://") || it.startsWith("https://")) }
            .distinct()
        // An out-of-range index falls back to the first photo: index 3 with two valid photos shows
        // photo 0.
        val matched = validUrls.getOrNull(localIdx) ?: validUrls.firstOrNull()

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            when {
                matched != null -> {
                    // remember keeps the converted model until the source string changes.
                    val model = remember(matched) { dataUrlToModel(matched) }
                    AsyncImage(
                        model = model,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Shown only while no usable photo exists and a load is still running.
                loading -> CircularProgressIndicator(color = Color.White)
                else -> Icon(
                    imageVector = Icons.Filled.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = CarbCamColors.textVeryDim,
                )
            }
        }
    }
}
