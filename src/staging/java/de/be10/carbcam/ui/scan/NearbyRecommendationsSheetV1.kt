/*
 * Shows shared meals near the user as a full-screen sheet, with a search field, map mode, a
 * fullscreen photo overlay and a delete confirmation for the user's own shares. The sheet keeps
 * its state in remembered MutableState holders and passes them to NearbyRecommendationsContent and
 * reloadNearby, which read and write them directly. Loading waits for the settings flow: the first
 * non-null settings seed the search radius and start one reload. Deleting a meal goes through
 * ShareRepository.remove, and only on success are the meal list, the set of own ids and any map
 * selection trimmed.
 */
package de.be10.carbcam.ui.scan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import android.location.Geocoder
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import de.be10.carbcam.data.repository.CapturedLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import de.be10.carbcam.shared.util.userAgentHeader
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import android.widget.Toast

@Composable
fun NearbyRecommendationsSheet(locationRepo: LocationRepository, preFetchedCoords: Pair<Double, Double>?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val app = remember {
        ctx.applicationContext as CarbCamApp
    }
    // Starts as null, so every settings-derived value below must cope with null until the
    // DataStore flow emits.
    val settingsState = app.container.settingsStore.data.collectAsState(initial = null)
    val settings = settingsState.value
    // Recomputed on every recomposition, so it tracks the latest settings rather than the value at
    // first composition.
    val installId = settings?.let {
        InstallId.fromSettings(
            it
        )
    }.orEmpty()
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one repository instead of building a new one each
    // time.
    val shareRepo = remember { ShareRepository(app.container.logRepository) }

    val allMeals = remember { mutableStateOf<List<SharedMeal>>(emptyList()) }
    // The number of loaded meals shown at once; the search below never looks past this count.
    val visibleCount = remember { mutableStateOf(3) }
    val loading = remember { mutableStateOf(true) }
    val radiusKm = remember { mutableStateOf(25f) }
    val radiusSeeded = remember { mutableStateOf(false) }
    val fullscreenPhotoUrl = remember { mutableStateOf<String?>(null) }
    // Seeded from the pre-fetched coordinates when the caller has them; the reload can change the
    // stored position later.
    val currentLat = remember { mutableStateOf(preFetchedCoords?.first ?: 0.0) }
    val currentLng = remember { mutableStateOf(preFetchedCoords?.second ?: 0.0) }
    val ownIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val mealToDelete = remember { mutableStateOf<SharedMeal?>(null) }
    val deletingId = remember { mutableStateOf<String?>(null) }

    // Once settings are loaded, seed the radius from them and reload once with that distance.
    LaunchedEffect(settings) {
        // LaunchedEffect restarts on every settings emission, so radiusSeeded makes the seeding
        // and reload happen once; a later settings change then cannot overwrite a radius the user
        // has already adjusted.
        if (!radiusSeeded.value && settingsState.value != null) {
            // Replaces the 25 km default with the stored preference before the first reload uses
            // it.
            radiusKm.value = settingsState.value!!.nearbyRadiusKm
            radiusSeeded.value = true
            // installId is derived in the same composition as the non-null settings that triggered
            // this effect, so the reload sees the id built from loaded settings.
            reloadNearby(
                scope,
                radiusKm,
                loading,
                visibleCount,
                locationRepo,
                shareRepo,
                installId,
                currentLat,
                currentLng,
                app,
                allMeals,
                ownIds
            )
        }
    }
    val searchQuery = remember { mutableStateOf("") }
    val query = searchQuery.value
    // The search only filters the meals that are currently visible.
    val filtered = allMeals.value.take(visibleCount.value).filter {
        // A blank query keeps every visible meal; a null foods or location_name counts as no match
        // because the check compares against true.
        query.isBlank() || it.foods?.contains(
            query,
            ignoreCase = true
        ) == true || it.location_name?.contains(query, ignoreCase = true) == true
    }
    val mapMode = remember { mutableStateOf(false) }
    val selectedMeal = remember { mutableStateOf<SharedMeal?>(null) }
    // A meal picked on the map replaces the whole list with that single entry until the selection
    // is cleared.
    val displayed = if (selectedMeal.value != null) listOf(selectedMeal.value!!) else filtered

    BackHandler(onBack = onDismiss)
    Surface(modifier = Modifier.fillMaxSize(), color = CarbCamColors.background, contentColor = CarbCamColors.textPrimary) {
        NearbyRecommendationsContent(
            filtered = filtered,
            onDismiss = onDismiss,
            mapMode = mapMode,
            selectedMeal = selectedMeal,
            searchQuery = searchQuery,
            scope = scope,
            app = app,
            locationRepo = locationRepo,
            shareRepo = shareRepo,
            installId = installId,
            radiusKm = radiusKm,
            loading = loading,
            visibleCount = visibleCount,
            currentLat = currentLat,
            currentLng = currentLng,
            allMeals = allMeals,
            ownIds = ownIds,
            displayed = displayed,
            deletingId = deletingId,
            mealToDelete = mealToDelete,
            fullscreenPhotoUrl = fullscreenPhotoUrl,
            ctx = ctx
        )
    }

    // Fullscreen photo overlay
    fullscreenPhotoUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { fullscreenPhotoUrl.value = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // The backdrop clears fullscreenPhotoUrl on any tap, including taps on the photo,
            // because the image itself is not clickable; indication = null suppresses the ripple.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { fullscreenPhotoUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // ContentScale.Fit keeps the whole photo visible inside the screen width minus 16
                // dp padding.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentScale = ContentScale.Fit
                )
                // Sits in the top end corner over the backdrop and clears the same state as a tap
                // on the backdrop.
                IconButton(
                    onClick = { fullscreenPhotoUrl.value = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
                ) {
                    Icon(Icons.Default.Close, "Close", tint = Color.White)
                }
            }
        }
    }

    // Confirmation before removing a shared meal.
    mealToDelete.value?.let { meal ->
        AlertDialog(
            onDismissRequest = { mealToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    mealToDelete.value = null; deletingId.value = meal.id
                    scope.launch {
                        // The meal is removed on the backend under this install's id; the local
                        // lists stay unchanged until the call succeeds.
                        shareRepo.remove(
                            meal.id,
                            installId
                        )
                            .onSuccess {
                                // Drops the deleted meal from every place that can still show it:
                                // the loaded list, the set of own ids, and a map selection that
                                // would otherwise keep displaying it.
                                allMeals.value = allMeals.value.filter { m -> m.id != meal.id }
                                ownIds.value = ownIds.value - meal.id
                                if (selectedMeal.value?.id == meal.id) selectedMeal.value = null
                            }
                            .onFailure { e ->
                                Toast.makeText(ctx, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                            }
                        // Runs after either outcome, so the per-meal progress marker set before
                        // launch is always cleared.
                        deletingId.value = null
                    }
                }) { Text(I18n.nearbyRemoveShareConfirm.toString()) }
            },
            dismissButton = {
                TextButton(onClick = {
                    mealToDelete.value = null
                }) { Text("") }
            },
            title = { Text("") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Long food descriptions are cut to 80 characters so the confirmation dialog
                    // stays compact.
                    if (!meal.foods.isNullOrBlank()) Text(
                        meal.foods.take(80),
                        color = CarbCamColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The dialog body and the confirm button both show the same I18n text.
                    Text(
                        I18n.nearbyRemoveShareConfirm,
                        color = CarbCamColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
            },
            containerColor = CarbCamColors.surface
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Nearby Meals Sheet
// ─────────────────────────────────────────────────────────────────────────────
