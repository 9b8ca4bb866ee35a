/*
 * Reloads nearby shared meals into state holders owned by the caller, and provides a Compose
 * dialog where the user picks a location by dragging a map, tapping a map POI or searching by
 * name. The reload function writes position, meal list, own-id set and loading and visible-count
 * flags that the caller's UI reads, so the caller owns both that state and the coroutine scope.
 * The dialog keeps the chosen center coordinates and a resolved name in remembered state. When the
 * map camera stops moving, it runs reverse geocoding through the private geocode helper. Search
 * results and POI taps set the name directly and raise a one-shot flag, so the next camera-idle
 * event does not overwrite that name. Apply returns a CapturedLocation only once a name exists and
 * no lookup is running.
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
import de.be10.carbcam.BuildConfig
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.ShareRepository
import de.be10.carbcam.data.repository.SharedMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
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

// Fetches the shared meals around the current position and collects the ids of the user's own shared meals.
// A latitude of 0.0 means no position is known yet.
internal fun reloadNearby(
    scope: CoroutineScope, radiusKm: MutableState<Float>, loading: MutableState<Boolean>, visibleCount: MutableState<Int>,
    locationRepo: LocationRepository, shareRepo: ShareRepository, installId: String,
    currentLat: MutableState<Double>, currentLng: MutableState<Double>, app: CarbCamApp,
    allMeals: MutableState<List<SharedMeal>>, ownIds: MutableState<Set<String>>
) {
    // The radius is truncated, not rounded: 4.9f becomes 4 km. The same whole value goes into the
    // request and into the failure log message.
    val wholeKm = radiusKm.value.toInt()
    // These are set synchronously before the coroutine starts, so the UI at once shows loading and
    // at most three entries. visibleCount may be widened again at the end of the coroutine.
    loading.value = true; visibleCount.value = 3
    scope.launch {
        // A fix is requested only while no latitude is stored. A returned pair fills both holders;
        // a null result leaves them at 0.0, and the fetch below is then skipped.
        if (currentLat.value == 0.0) locationRepo.captureCoordinates()?.also { (lat, lng) -> currentLat.value = lat; currentLng.value = lng }
        // The latitude is checked again after the capture attempt. If it is still 0.0, allMeals
        // keeps its previous list rather than being cleared.
        if (currentLat.value != 0.0) {
            // A failed request is logged with the radius and then yields an empty list. In that
            // case allMeals is replaced with an empty list, not left as it was.
            val meals = shareRepo.getNearby(currentLat.value, currentLng.value, wholeKm, "")
                .onFailure { app.container.logRepository.warn("Nearby: fetch failed (radius=$wholeKm)", it.message ?: "unknown") }
                .getOrNull()?.shared_meals.orEmpty()
            allMeals.value = meals
        }
        // Each own meal adds its id and its meal_id, dropping blank ones, to a single set, so
        // either field can be matched later. A failed getOwn still overwrites ownIds with an empty
        // set; a blank installId leaves ownIds untouched.
        if (installId.isNotBlank()) shareRepo.getOwn(installId).getOrNull()?.shared_meals.orEmpty()
            .flatMapTo(mutableSetOf()) { listOfNotNull(it.id.takeIf(String::isNotBlank), it.meal_id.takeIf(String::isNotBlank)) }.also { ownIds.value = it }
        // Loading is cleared only after both the nearby request and the own-id request have
        // finished.
        loading.value = false
        // With five meals, the list first shows three entries and then, after 300 ms, expands to
        // all five. With three or fewer meals, visibleCount stays 3, which already covers the
        // whole list.
        if (allMeals.value.size > 3) { delay(300); visibleCount.value = allMeals.value.size }
    }
}

// Dialog for picking a location: drag the map, tap a POI or search a place by name.
@Composable
fun PoiSearchDialog(
    onSelect: (CapturedLocation) -> Unit,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    // The cast throws unless the application is a CarbCamApp. The remember means the cast runs
    // only once per dialog instance.
    val app = remember { ctx.applicationContext as CarbCamApp }
    val scope = rememberCoroutineScope()

    // A latitude of 0.0 doubles as "no position yet": the map is composed only once centerLat is
    // nonzero.
    var centerLat by remember { mutableStateOf(0.0) }
    var centerLng by remember { mutableStateOf(0.0) }
    var resolvedName by remember { mutableStateOf<String?>(null) }
    var resolving by remember { mutableStateOf(false) }
    val cameraPositionState = rememberCameraPositionState()
    // Search-result taps and POI taps set this flag. The next camera-idle pass clears it and
    // returns early, so the name from the tap survives the camera animation it starts.
    var skipGeocodeOnIdle by remember { mutableStateOf(false) }

    // Initialize with current GPS
    LaunchedEffect(Unit) {
        // This runs once when the dialog enters composition. A null result leaves centerLat at
        // 0.0, so the map area keeps showing the progress indicator.
        val coords = app.container.locationRepository.captureCoordinates()
        if (coords != null) {
            centerLat = coords.first
            centerLng = coords.second
            cameraPositionState.move(
                CameraUpdateFactory.newLatLngZoom(LatLng(coords.first, coords.second), 18f)
            )
            // Resolve initial address
            resolving = true
            // geocode always returns a string, so after this line resolvedName is non-null and
            // Apply can become active.
            resolvedName = geocode(ctx, coords.first, coords.second)
            resolving = false
        }
    }

    // Geocode on idle after drag (skipped for POI-selected positions)
    LaunchedEffect(cameraPositionState.isMoving) {
        // The effect restarts each time isMoving flips, but only the switch to stopped does any
        // work. On first composition isMoving is false and the camera target is still (0,0), so
        // the origin check below skips that pass.
        if (!cameraPositionState.isMoving) {
            val target = cameraPositionState.position.target
            if (target.latitude != 0.0 || target.longitude != 0.0) {
                // The flag is consumed only on an idle event away from the origin, and only once;
                // the following drag geocodes normally.
                if (skipGeocodeOnIdle) {
                    skipGeocodeOnIdle = false
                    return@LaunchedEffect
                }
                // While geocode runs, resolvedName still holds the previous name, but resolving is
                // true, so Apply stays inactive until the new name arrives.
                centerLat = target.latitude
                centerLng = target.longitude
                resolving = true
                resolvedName = geocode(ctx, target.latitude, target.longitude)
                resolving = false
            }
        }
    }

    // Turning off the platform default width lets the column below span the screen width, minus
    // its 12 dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(CarbCamColors.surface)
                .padding(14.dp)
        ) {
            Text(I18n.selectLocation, color = CarbCamColors.accentBright, fontSize = 18.sp, fontWeight = FontWeight.Black)

            // Search bar
            var searchQuery by remember { mutableStateOf("") }
            // An empty list hides the results block entirely; that block is shown only when the
            // list is non-empty.
            var searchResults by remember { mutableStateOf<List<PoiResult>>(emptyList()) }
            var searching by remember { mutableStateOf(false) }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\uD83D\uDD0D", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(CarbCamColors.accentBright),
                    decorationBox = { inner ->
                        Box { if (searchQuery.isEmpty()) Text(I18n.searchLocationPlaceholder, color = CarbCamColors.textDim, fontSize = 13.sp); inner() }
                    },
                    modifier = Modifier.weight(1f)
                )
                // The action glyph and its tap target exist only while the query has
                // non-whitespace text.
                if (searchQuery.isNotBlank()) {
                    Text(
                        if (searching) "\u2026" else "\u2192",
                        color = CarbCamColors.accentBright,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                            // The searching flag ignores repeated taps while a lookup is running.
                            // During the lookup the glyph also switches to its busy form.
                            if (!searching) {
                                searching = true
                                scope.launch {
                                    // The name lookup blocks, so it runs on the IO dispatcher and
                                    // returns at most 5 matches. A missing featureName falls back
                                    // to the query text, and a missing address line becomes empty.
                                    // Any exception gives an empty list, which looks the same as
                                    // no matches.
                                    searchResults = withContext(Dispatchers.IO) {
                                        try {
                                            @Suppress("DEPRECATION")
                                            Geocoder(ctx).getFromLocationName(searchQuery, 5).orEmpty().map { address ->
                                                PoiResult(
                                                    name = address.featureName ?: searchQuery,
                                                    full = address.getAddressLine(0) ?: "",
                                                    lat = address.latitude,
                                                    lng = address.longitude
                                                )
                                            }
                                        } catch (e: Exception) {
                                            emptyList()
                                        }
                                    }
                                    // This is reset after withContext returns, so it runs back on
                                    // the scope's own dispatcher.
                                    searching = false
                                }
                            }
                        }
                    )
                }
            }

            // Search results
            if (searchResults.isNotEmpty()) {
                // The results area has a fixed height of 150 dp and scrolls when the entries do
                // not fit.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    searchResults.forEach { result ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                                    // The name comes straight from the search result. Clearing the
                                    // list hides the results, and the query field is replaced by
                                    // the chosen name.
                                    centerLat = result.lat
                                    centerLng = result.lng
                                    resolvedName = result.name
                                    searchResults = emptyList()
                                    searchQuery = result.name
                                    // Skip reverse geocoding — search result already has the name
                                    skipGeocodeOnIdle = true
                                    // When this animation ends, isMoving goes false; the idle
                                    // effect then clears skipGeocodeOnIdle instead of
                                    // reverse-geocoding.
                                    scope.launch {
                                        cameraPositionState.animate(CameraUpdateFactory.newLatLng(LatLng(result.lat, result.lng)))
                                    }
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("\uD83D\uDCCD", fontSize = 14.sp)
                            Spacer(Modifier.width(6.dp))
                            Column(Modifier.weight(1f)) {
                                Text(result.name, color = CarbCamColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                Text(result.full, color = CarbCamColors.textMuted, fontSize = 10.sp, maxLines = 1)
                            }
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(CarbCamColors.border.copy(alpha = 0.3f)))
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            Text(
                I18n.dragMapHint,
                color = CarbCamColors.textDim, fontSize = 10.sp
            )
            Spacer(Modifier.height(6.dp))

            // Map
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Until the first fix fills centerLat, a spinner takes the map's place.
                if (centerLat != 0.0) {
                    GoogleMap(
                        modifier = Modifier.fillMaxSize(),
                        cameraPositionState = cameraPositionState,
                        uiSettings = MapUiSettings(
                            zoomControlsEnabled = false,
                            myLocationButtonEnabled = false,
                            mapToolbarEnabled = false,
                            compassEnabled = false,
                            tiltGesturesEnabled = false
                        ),
                        onPOIClick = { poi ->
                            centerLat = poi.latLng.latitude
                            centerLng = poi.latLng.longitude
                            resolvedName = poi.name
                            resolving = false
                            // Skip reverse geocoding — we already have the POI name
                            skipGeocodeOnIdle = true
                            scope.launch {
                                // resolving is reset above so that a lookup interrupted by the tap
                                // does not keep Apply disabled. The idle event after this
                                // animation consumes the skip flag, so the POI name stays.
                                cameraPositionState.animate(CameraUpdateFactory.newLatLng(poi.latLng))
                            }
                        }
                    )
                    // Pin marking the map center
                    Text("\uD83D\uDCCD", fontSize = 28.sp)
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = CarbCamColors.accentBright, strokeWidth = 2.dp)
                }
            }

            Spacer(Modifier.height(8.dp))
            // The text shows "loading" while a lookup runs, then the resolved name, then the hint.
            // Color and weight depend only on whether a name exists.
            Text(
                if (resolving) I18n.loadingAddress else (resolvedName ?: I18n.dragToSelect),
                color = if (resolvedName != null) CarbCamColors.accentCyan else CarbCamColors.textMuted,
                fontSize = 13.sp, fontWeight = if (resolvedName != null) FontWeight.Bold else FontWeight.Normal
            )
            // Both coordinates are formatted to five decimals in the default locale; for example,
            // 52.520008 is shown as 52.52001. Before the first fix, this shows the zero origin.
            Text(
                "${"%.5f".format(centerLat)}, ${"%.5f".format(centerLng)}",
                color = CarbCamColors.textDim, fontSize = 10.sp, fontFamily = FontFamily.Monospace
            )

            Spacer(Modifier.height(10.dp))

            // Buttons: Cancel | Apply
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel
                Box(
                    Modifier
                        .weight(1f)
                        .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onDismiss)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(I18n.cancel, color = CarbCamColors.textMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Apply — disabled until resolved
                val ready = !resolving && resolvedName != null
                // ready needs both no running lookup and a non-null name. When it is false, the
                // clickable modifier is left out entirely, so taps on the box do nothing.
                Box(
                    Modifier
                        .weight(1f)
                        .background(
                            if (ready) CarbCamColors.brandBlue.copy(alpha = 0.15f) else CarbCamColors.surfaceDim,
                            RoundedCornerShape(8.dp)
                        )
                        .border(1.dp, if (ready) CarbCamColors.brandBlue else CarbCamColors.border, RoundedCornerShape(8.dp))
                        .then(if (ready) Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                            // The current center and name are passed out. This does not call
                            // onDismiss, so closing the dialog is left to the caller's onSelect.
                            onSelect(CapturedLocation(centerLat, centerLng, resolvedName))
                        } else Modifier)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(I18n.apply, color = if (ready) CarbCamColors.brandBlue else CarbCamColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Reverse geocoding helper for the POI search dialog: turns coordinates into a readable
// place name, trying Nominatim first, then the platform Geocoder, then the raw coordinates.

private suspend fun geocode(context: Context, lat: Double, lng: Double): String {
    // Both the HTTP request and the Geocoder block, so the whole chain runs on the IO dispatcher.
    // If both lookups fail, the result is the coordinates formatted to five decimals, so a string
    // is always returned.
    return withContext(Dispatchers.IO) {
        runCatching {
            // The coordinates are inserted through Double's toString, which always uses a dot as
            // decimal separator, whatever the device locale.
            val url = URL(
                "https://nominatim.openstreetmap.org/reverse?format=json&lat=$lat&lon=$lng&zoom=18&addressdetails=1"
            )
            val conn = url.openConnection() as HttpURLConnection
            // The User-Agent value comes from the shared helper, built from the platform label and
            // the app's version name.
            conn.setRequestProperty("User-Agent", userAgentHeader("Android", BuildConfig.VERSION_NAME))
            // The connect stage and the read stage are each capped at 3000 ms. A timeout throws,
            // and the helper then moves on to the Geocoder fallback.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // disconnect runs even when reading throws; the exception still reaches runCatching
            // and triggers the fallback.
            val text = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // A body that is not a JSON object throws here, which also leads to the Geocoder
            // fallback.
            val json = JSONObject(text)
            val name = json.optString("name", "")
            val addr = json.optJSONObject("address")
            val road = addr?.optString("road", "") ?: ""
            val houseNo = addr?.optString("house_number", "") ?: ""
            // optString returns its fallback when the key is absent, so the city is taken from
            // city, then town, then village, then an empty string.
            val city = addr?.optString("city", addr?.optString("town", addr?.optString("village", "") ?: "") ?: "") ?: ""
            // With the name "Café X", road "Hauptstraße" and city "Berlin", the result is "Café X,
            // Hauptstraße, Berlin". With no name, road "Hauptstraße", house number "5" and city
            // "Berlin", it is "Hauptstraße, 5, Berlin". A blank result goes to the fallback.
            when {
                name.isNotBlank() -> listOfNotNull(name, road.takeIf { it.isNotBlank() && it != name }, city.takeIf { it.isNotBlank() }).joinToString(", ")
                else -> listOfNotNull(road.takeIf { it.isNotBlank() }, houseNo.takeIf { it.isNotBlank() }, city.takeIf { it.isNotBlank() }).joinToString(", ")
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: runCatching {
            // This step is reached only when the request threw or produced a blank string. It asks
            // for a single address in the device's default locale.
            @Suppress("DEPRECATION")
            val list = Geocoder(context, Locale.getDefault())
                .getFromLocation(lat, lng, 1)
            // For featureName "5", thoroughfare "Hauptstraße", subThoroughfare "5" and locality
            // "Berlin", the result is "5, Hauptstraße, 5, Berlin". An empty join falls back to the
            // first address line; a null or empty list leads to the coordinates string.
            list?.firstOrNull()?.let { addr ->
                listOfNotNull(
                    addr.featureName,
                    addr.thoroughfare?.takeIf { it != addr.featureName },
                    addr.subThoroughfare,
                    addr.locality
                ).joinToString(", ").ifEmpty { addr.getAddressLine(0) }
            }
        }.getOrNull()
        ?: "%.5f, %.5f".format(lat, lng)
    }
}
