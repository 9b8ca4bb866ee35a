/*
 * Holds the state and collaborators of a sheet that lists nearby shared meals, and can itself be
 * invoked with a Composer and an Int. The companion helpers take each MutableState holder as a
 * parameter and write into it, so a callback changes the state the sheet shares instead of a local
 * copy. Refreshing saves the radius in a coroutine and reloads the list at the same time.
 * Switching map mode clears the selection, voting runs through a small string-keyed state machine,
 * and two helpers open geo: URIs in an external map app.
 */
package de.be10.carbcam.ui.scan

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor value is kept as a field for the companion helpers, so any state passed in is
 * read and written by those helpers rather than copied.
 */
internal class NearbyRecommendationsSheetBlock(
    private val filteredMeals: List<SharedMeal>,
    private val onDismiss: () -> Unit,
    private val mapMode: MutableState<Boolean>,
    private val selectedMeal: MutableState<SharedMeal?>,
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val app: CarbCamApp,
    private val locationRepo: LocationRepository,
    private val shareRepo: ShareRepository,
    private val installId: String,
    private val radiusKm: MutableState<Float>,
    private val loading: MutableState<Boolean>,
    private val visibleCount: MutableState<Int>,
    private val currentLat: MutableState<Double>,
    private val currentLng: MutableState<Double>,
    private val allMeals: MutableState<List<SharedMeal>>,
    private val ownIds: MutableState<Set<String>>,
    private val cardMeals: List<SharedMeal>,
    private val deletingId: MutableState<String?>,
    private val mealToDelete: MutableState<SharedMeal?>,
    private val fullscreenPhotoUrl: MutableState<String?>,
    private val ctx: Context
) : (Composer, Int) -> Unit {

    companion object {
        /**
         * Any change of map mode clears selectedMeal, so a meal picked in one view never stays
         * selected after switching to the other.
         */
        private fun onMapModeSelected(it: Boolean, mapMode: MutableState<Boolean>, selectedMeal: MutableState<SharedMeal?>) {
            mapMode.value = it
            selectedMeal.value = null
        }
        
        /**
         * Saving and reloading are not ordered against each other: the save runs in a launched
         * coroutine, while reloadNearby is called straight away with the same radiusKm holder.
         */
        private fun onRefresh(
            scope: CoroutineScope,
            app: CarbCamApp,
            radiusKm: MutableState<Float>,
            loading: MutableState<Boolean>,
            visibleCount: MutableState<Int>,
            locationRepo: LocationRepository,
            shareRepo: ShareRepository,
            installId: String,
            currentLat: MutableState<Double>,
            currentLng: MutableState<Double>,
            allMeals: MutableState<List<SharedMeal>>,
            ownIds: MutableState<Set<String>>
        ) {
            // Persist the chosen radius, then reload the nearby list with it
            scope.launch {
                app.prefs.setNearbyRadiusKm(radiusKm.value)
            }
            reloadNearby(
                scope = scope,
                radiusKm = radiusKm,
                loading = loading,
                visibleCount = visibleCount,
                locationRepo = locationRepo,
                shareRepo = shareRepo,
                installId = installId,
                currentLat = currentLat,
                currentLng = currentLng,
                app = app,
                allMeals = allMeals,
                ownIds = ownIds
            )
        }
        
        private fun updateCameraToMeals(
            pointMeals: List<SharedMeal>,
            currentLat: MutableState<Double>,
            currentLng: MutableState<Double>,
            cameraPositionState: com.google.maps.android.compose.CameraPositionState
        ) {
            // Only currentLat decides which source is used, and it uses 0.0 to mean "no location".
            // For example, 52.5/13.4 centres the map there, a zero latitude falls back to the
            // first meal's coordinates, and an empty list or missing coordinates end at 0.0.
            val centerLat = if (currentLat.value != 0.0) currentLat.value else pointMeals.firstOrNull()?.location_lat ?: 0.0
            // This line also tests currentLat, not currentLng, so the longitude always comes from
            // the same source as the latitude.
            val centerLng = if (currentLat.value != 0.0) currentLng.value else pointMeals.firstOrNull()?.location_lng ?: 0.0
            // The camera is moved at zoom 11 whichever source supplied the centre.
            cameraPositionState.position = com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(
                com.google.android.gms.maps.model.LatLng(centerLat, centerLng), 11f
            )
        }
        
        private fun RowScope.openDirections(distLat: Double?, distLng: Double?, distName: String, ctx: Context) {
            // With both coordinates the map app centres on them, and the name is still passed as
            // the search query.
            val uri = if (distLat != null && distLng != null) {
                Uri.parse("geo:$distLat,$distLng?q=${Uri.encode(distName)}")
            } else {
                // If either coordinate is null, 0,0 tells the map app to find the place by its
                // name alone.
                Uri.parse("geo:0,0?q=${Uri.encode(distName)}")
            }
            // runCatching swallows any failure of startActivity, for example when no app can
            // handle the intent, so the tap then does nothing.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        
        
        private fun setMealToDeleteIfNotDeleting(deleting: Boolean, meal: SharedMeal, mealToDelete: MutableState<SharedMeal?>) {
            // While a delete is running, a new delete candidate is not recorded.
            if (!deleting) mealToDelete.value = meal
        }
        
        private fun setFullscreenPhoto(url: String?, fullscreenPhotoUrl: MutableState<String?>) {
            fullscreenPhotoUrl.value = url
        }
        
        private fun getVoteState(voteState: MutableState<String>) = voteState.value
        private fun setVoteState(voteState: MutableState<String>, state: String) { voteState.value = state }
        
        private fun getLocalHelpfulDelta(localHelpfulDelta: MutableState<Int>) = localHelpfulDelta.value
        private fun setLocalHelpfulDelta(localHelpfulDelta: MutableState<Int>, delta: Int) { localHelpfulDelta.value = delta }
        
        private fun getReportState(reportState: MutableState<String>) = reportState.value
        private fun setReportState(reportState: MutableState<String>, state: String) { reportState.value = state }
        
        private fun getShowReportDialog(showReportDialog: MutableState<Boolean>) = showReportDialog.value
        private fun setShowReportDialog(showReportDialog: MutableState<Boolean>, show: Boolean) { showReportDialog.value = show }
        
        private fun ColumnScope.openMapLocation(meal: SharedMeal, popupPlaceName: String, ctx: Context) {
            val lat = meal.location_lat
            val lng = meal.location_lng
            // This works like openDirections, but the coordinates come from the meal and the query
            // from the popup's place name.
            val uri = if (lat != null && lng != null) {
                Uri.parse("geo:$lat,$lng?q=${Uri.encode(popupPlaceName)}")
            } else {
                Uri.parse("geo:0,0?q=${Uri.encode(popupPlaceName)}")
            }
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        
        private fun onVoteClick(
            scope: CoroutineScope,
            reportPrefs: SharedPreferences,
            meal: SharedMeal,
            voteState: MutableState<String>,
            shareRepo: ShareRepository,
            installId: String,
            app: CarbCamApp,
            localHelpfulDelta: MutableState<Int>
        ) {
            // The states are "own", "loading", "idle" and "ok". Taps on your own meal, or taps
            // while a request is running, are ignored, which blocks duplicate requests.
            if (getVoteState(voteState) == "own" || getVoteState(voteState) == "loading") return
            if (getVoteState(voteState) == "idle") {
                // The state is set to "loading" before launching, so a second tap cannot start
                // another request.
                setVoteState(voteState, "loading")
                scope.launch {
                    val success = shareRepo.voteHelpful(meal.id, installId)
                    // On failure the state goes back to "idle", so the user can try again and
                    // nothing is stored.
                    setVoteState(voteState, if (success) "ok" else "idle")
                    if (success) {
                        // The helpful count is adjusted by one locally, without re-fetching the
                        // meal.
                        setLocalHelpfulDelta(localHelpfulDelta, 1)
                        // A per-meal flag is stored in the report preferences so the vote can be
                        // recognised later.
                        reportPrefs.edit().putBoolean("voted_${meal.id}", true).apply()
                    }
                }
            } else if (getVoteState(voteState) == "ok") {
                // Second tap withdraws the vote locally
                setVoteState(voteState, "idle")
                // Withdrawal only resets the local delta and the stored flag; shareRepo is not
                // called on this path.
                setLocalHelpfulDelta(localHelpfulDelta, 0)
                reportPrefs.edit().putBoolean("voted_${meal.id}", false).apply()
            }
        }
        
        /**
         * These accessors let report-dialog code read and set the picked reason and the free-text
         * reason through their state holders.
         */
        private fun getSelectedReason(selectedReason: MutableState<String?>) = selectedReason.value
        private fun setSelectedReason(selectedReason: MutableState<String?>, reason: String) { selectedReason.value = reason }
        private fun getCustomReason(customReason: MutableState<String>) = customReason.value
        private fun setCustomReason(customReason: MutableState<String>, reason: String) { customReason.value = reason }
        
    }
}
