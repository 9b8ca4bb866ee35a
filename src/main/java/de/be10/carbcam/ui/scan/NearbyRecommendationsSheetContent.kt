/*
 * Shows a full-screen sheet of meals that others shared near the user, either as a card list or as
 * markers on a Google map, with a text filter on food names and a radius slider that refetches
 * when released. All state lives in remembered Compose variables. loadNearby fills allMeals, the
 * current position and the set of the user's own share IDs; the search query and the paged
 * visibleCount then decide which cards appear. Tapping a marker stores selectedMeal, which
 * replaces the map with that single card and a back link. Votes and reports go through
 * ShareRepository and are also recorded in shared preferences.
 */
package de.be10.carbcam.ui.scan

import de.be10.carbcam.util.InstallId
import de.be10.carbcam.data.repository.ShareRepository
import androidx.compose.runtime.collectAsState
import android.net.Uri
import android.content.Intent
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.SharedMeal
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.SharedMealCategory
import de.be10.carbcam.ui.components.MiniMapTile
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun NearbyRecommendationsSheet(onDismiss: () -> Unit) {
    // The composition-local context is used for shared preferences and intents; only its
    // application context is cast to CarbCamApp to reach the repositories.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as CarbCamApp
    val locationRepo = app.container.locationRepository
    // Remembered so the sheet keeps a single ShareRepository across recompositions instead of
    // building a new one on every pass.
    val shareRepo = remember { ShareRepository(app.container.logRepository) }
    // Stays empty while the settings flow has not emitted (initial null), and also when
    // fromSettings yields null. Ownership checks further down require a non-blank value, so no
    // card counts as the user's own until this is filled.
    val installId = app.container.settingsStore.data.collectAsState(initial = null).value?.let(InstallId::fromSettings).orEmpty()
    val scope = rememberCoroutineScope()
    // Seeded once from the repository's stored radius. The slider below only changes this local
    // value; nothing shown here writes it back.
    var radiusKm by remember { mutableStateOf(locationRepo.getNearbyRadiusKm()) }
    var loading by remember { mutableStateOf(false) }
    // Holds the full fetched result. The search filter, the map markers and the paging counters
    // are all derived from it on each recomposition.
    var allMeals by remember { mutableStateOf<List<SharedMeal>>(emptyList()) }
    var ownIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Number of filtered meals shown as cards. It starts at 10 and grows in steps of 10 as the
    // list is scrolled to its end.
    var visibleCount by remember { mutableStateOf(10) }
    // Both coordinates start at 0.0. The map treats 0.0 as "no position known" and falls back to
    // the first meal's location.
    var currentLat by remember { mutableStateOf(0.0) }
    var currentLng by remember { mutableStateOf(0.0) }
    var deletingId by remember { mutableStateOf<String?>(null) }
    // Set by a tap on the remove button of an own share; it names the meal picked for removal.
    var mealToDelete by remember { mutableStateOf<SharedMeal?>(null) }
    // Set by tapping any photo on a card.
    var fullscreenPhotoUrl by remember { mutableStateOf<String?>(null) }
    var mapMode by remember { mutableStateOf(false) }
    // Non-null only after a map marker is tapped. It forces the list branch to show just this
    // meal, together with a link back to the map.
    var selectedMeal by remember { mutableStateOf<SharedMeal?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // The query is trimmed and lower-cased once, so matching ignores case and surrounding spaces.
    // For example, "  Pizza " becomes "pizza" and matches foods "Pizza Margherita". An empty query
    // keeps every meal.
    val q = searchQuery.trim().lowercase()
    val filteredMeals = allMeals.filter { q.isEmpty() || it.foods.lowercase().contains(q) }
    // A meal picked on the map is shown alone in the list view
    val cardMeals = selectedMeal?.let { listOf(it) } ?: filteredMeals.take(visibleCount)

    // Runs on the composition scope. It raises loading, then fetches shares for the current
    // radiusKm and replaces the position, the meal list and the own IDs. On any Exception the
    // earlier values stay in place, and loading is cleared after either outcome so the spinner
    // goes away.
    suspend fun loadNearby() {
        loading = true
        try {
            val result = locationRepo.fetchNearbyShares(radiusKm)
            currentLat = result.currentLat
            currentLng = result.currentLng
            allMeals = result.allMeals
            // Converted to a Set so the per-card ownership check is a membership lookup. It is
            // queried with the current installId, which may still be empty on the first run.
            ownIds = shareRepo.getOwnShareIds(installId).toSet()
        } catch (e: Exception) {
        }
        loading = false
    }
    // Loads the nearby shares for the stored radius when the sheet opens and once the install ID is known.
    LaunchedEffect(installId) { loadNearby() }

    // The opaque surface fills the whole screen, so the sheet fully covers what lies behind it.
    Surface(Modifier.fillMaxSize(), color = CarbCamColors.surface) {

    // The empty clickable, with no indication, swallows taps on blank parts of the sheet without
    // showing a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("\uD83D\uDD0D\uD83D\uDCCD", fontSize = 20.sp)
                Spacer(Modifier.width(8.dp))
                Text(I18n.nearbyRecommendations, Modifier.weight(1f),
                    color = CarbCamColors.accentPurple, fontSize = 16.sp,
                    fontWeight = FontWeight.Black, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Only calls the caller's onDismiss. The radius and query chosen here are not
                // saved by this sheet.
                IconButton(onClick = onDismiss) {
                    Text("\u2715", color = CarbCamColors.textMuted, fontSize = 18.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Segmented Control: Liste/Karte
            Row(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(CarbCamColors.surfaceDim)
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Two segments: false selects the list and true selects the map. The highlighted
                // segment is the one whose flag equals mapMode.
                listOf(Pair(false, SharedI18n.nearbyViewList), Pair(true, SharedI18n.nearbyViewMap)).forEach { (isMap, label) ->
                    val selected = mapMode == isMap
                    Text(
                        label,
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) CarbCamColors.accentPurple else Color.Transparent)
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                // Switching views always clears selectedMeal. Without this, a
                                // marker picked earlier would keep the list narrowed to one card,
                                // or hide the map.
                                mapMode = isMap
                                selectedMeal = null
                            }
                            .padding(horizontal = 18.dp, vertical = 7.dp),
                        color = if (selected) CarbCamColors.background else CarbCamColors.textMuted,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Suchfeld
            BasicTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(CarbCamColors.accentBright),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The decoration row draws a leading symbol before the text area.
                        Text("\uD83D\uDD0D", fontSize = 14.sp)
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.weight(1f)) {
                            // The placeholder shows only while the query is empty. inner() is
                            // drawn after it in the same Box, so the cursor and the typed text sit
                            // on top.
                            if (searchQuery.isEmpty()) {
                                Text(I18n.nearbySearchPlaceholder, color = CarbCamColors.textMuted, fontSize = 14.sp)
                            }
                            inner()
                        }
                    }
                }
            )
            Spacer(Modifier.height(8.dp))
            // Radius-Slider
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.radius, color = CarbCamColors.textMuted, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                // With valueRange 5..100 and steps = 18 there are 20 positions, spaced (100 − 5) /
                // 19 = 5 km apart: 5, 10, …, 100. Dragging only updates the label. The fetch
                // starts once the drag ends, and each release launches its own loadNearby.
                Slider(
                    value = radiusKm,
                    onValueChange = { radiusKm = it },
                    modifier = Modifier.weight(1f),
                    valueRange = 5f..100f,
                    steps = 18,
                    onValueChangeFinished = {
                        scope.launch { loadNearby() }
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = CarbCamColors.accentPurple,
                        activeTrackColor = CarbCamColors.accentPurple
                    )
                )
                Spacer(Modifier.width(8.dp))
                // toInt truncates, but because the slider snaps to multiples of 5 the label shows
                // whole values such as "35 km".
                Text("${radiusKm.toInt()} km", color = CarbCamColors.accentPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))

            // While a fetch is running, the spinner takes the place of both the map and the list.
            // The filled weight keeps the layout height stable.
            if (loading) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = CarbCamColors.accentPurple, strokeWidth = 2.dp)
                }
            } else if (mapMode && selectedMeal == null) {
                // Meals without coordinates are dropped, and so are meals whose latitude is
                // exactly 0.0, which is treated as "unset". A longitude of 0.0 on its own is still
                // plotted.
                val mapMeals = filteredMeals.filter {
                    it.location_lat != null && it.location_lng != null && it.location_lat != 0.0
                }
                // The initializer only sets the starting position: the device position if it is
                // known, else the first plotted meal, else 0,0, all at zoom 11. Later changes to
                // currentLat or currentLng do not move the camera on their own.
                val cameraState = rememberCameraPositionState {
                    val first = mapMeals.firstOrNull()
                    val lat = if (currentLat != 0.0) currentLat else first?.location_lat ?: 0.0
                    val lng = if (currentLng != 0.0) currentLng else first?.location_lng ?: 0.0
                    position = CameraPosition.fromLatLngZoom(LatLng(lat, lng), 11f)
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                ) {
                    // Checked once when this block first composes. It drives both the blue-dot
                    // layer and the my-location button, so granting permission while the map is
                    // open has no effect until the map is composed again.
                    val hasLocationPermission = remember { app.container.locationRepository.hasPermission() }
                    GoogleMap(
                        modifier = Modifier.fillMaxSize(),
                        cameraPositionState = cameraState,
                        properties = MapProperties(isMyLocationEnabled = hasLocationPermission),
                        uiSettings = MapUiSettings(
                            compassEnabled = false,
                            mapToolbarEnabled = false,
                            myLocationButtonEnabled = hasLocationPermission,
                            zoomControlsEnabled = false
                        )
                    ) {
                        // The non-null assertions hold because mapMeals already excludes null
                        // coordinates. Returning true from onClick consumes the tap, so the map's
                        // default marker handling is skipped and the selection switches the view
                        // to that meal's card.
                        mapMeals.forEach { meal ->
                            Marker(
                                state = MarkerState(position = LatLng(meal.location_lat!!, meal.location_lng!!)),
                                title = meal.foods,
                                onClick = {
                                    selectedMeal = meal
                                    true
                                }
                            )
                        }
                    }
                    // The text is layered over the map, so an empty result still shows the map
                    // with this notice centred on it.
                    if (mapMeals.isEmpty()) {
                        Text(
                            I18n.noNearbyShares,
                            Modifier.align(Alignment.Center).padding(16.dp),
                            color = CarbCamColors.textMuted, fontSize = 13.sp
                        )
                    }
                }
            } else {
                // The scroll state is shared by the scrolling Column and the paging effect below.
                val listScroll = rememberScrollState()
                // Reaching the end of the list reveals the next batch of meals.
                LaunchedEffect(listScroll.value, listScroll.maxValue, allMeals.size, visibleCount) {
                    // value >= maxValue holds at the bottom, and also when the content is too
                    // short to scroll (both are 0). Short pages therefore keep growing until they
                    // fill the screen or all meals are shown. With 35 meals, visibleCount goes 10
                    // → 20 → 30 → 40 and then stops, and take(40) yields all 35. The bound uses
                    // allMeals.size, not the filtered count.
                    if (selectedMeal == null && listScroll.value >= listScroll.maxValue && visibleCount < allMeals.size) {
                        visibleCount += 10
                    }
                }
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(listScroll)) {
                    // Only a marker selection adds this link. Tapping it clears selectedMeal, and
                    // because mapMode is still true the map branch is shown again.
                    if (selectedMeal != null) {
                        Row(
                            Modifier
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                    selectedMeal = null
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("\u2190", color = CarbCamColors.accentPurple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(6.dp))
                            Text(SharedI18n.nearbyBackToMap, color = CarbCamColors.accentPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(8.dp))
                    }

                    // This is empty when nothing was fetched, when the search matches nothing, or
                    // when the fetch failed before any data arrived.
                    if (cardMeals.isEmpty()) {
                        Text(I18n.noNearbyShares, Modifier.padding(16.dp), color = CarbCamColors.textMuted, fontSize = 13.sp)
                    } else {
                        // The 36 dp spacing applies between every child of this column, including
                        // the remaining-count line above the first card.
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(36.dp)) {
                            // The remaining count is allMeals.size − visibleCount. For example, 35
                            // meals with 10 visible gives 25. It is hidden for a single selected
                            // meal and once every meal fits.
                            if (selectedMeal == null && visibleCount < allMeals.size) {
                                Text(
                                    SharedI18n.loadingMoreMeals(allMeals.size - visibleCount),
                                    Modifier.padding(bottom = 4.dp),
                                    color = CarbCamColors.textMuted, fontSize = 11.sp
                                )
                            }
                            cardMeals.forEach { meal ->
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                                        .padding(14.dp)
                                ) {
                                    // Ownership needs a non-blank install ID. A meal counts as the
                                    // user's own if its id, or its non-blank meal_id, appears in
                                    // the fetched own-share IDs. Own meals get the remove button;
                                    // the vote and report row below is limited to meals that are
                                    // not the user's own.
                                    val isOwn = installId.isNotBlank() &&
                                        (meal.id in ownIds || (meal.meal_id.isNotBlank() && meal.meal_id in ownIds))
                                    // Recomputed only when created_at changes. The text is parsed
                                    // with a fixed pattern and no time zone set, so the device's
                                    // default zone applies. If parsing fails, runCatching yields
                                    // null, the category becomes empty and the raw created_at
                                    // string is shown as is.
                                    val dateLabel = remember(meal.created_at) {
                                        val category = runCatching {
                                            // SimpleDateFormat.parse(String) reads from the start
                                            // of the text and may ignore trailing characters such
                                            // as fractions or a zone suffix. It throws on text it
                                            // cannot read at all.
                                            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(meal.created_at)
                                            if (date != null) SharedMealCategory.categoryFor(date.time) else ""
                                        }.getOrNull() ?: ""
                                        val formatted = runCatching {
                                            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(meal.created_at)
                                            // The display format is day.month.year and 24-hour
                                            // time, with German locale rules.
                                            if (date != null) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(date)
                                            else meal.created_at
                                        }.getOrNull() ?: meal.created_at
                                        // The category is appended after a separator only when
                                        // categoryFor returned something non-empty.
                                        if (category.isNotEmpty()) "$formatted  \u00b7  $category" else formatted
                                    }
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            dateLabel, Modifier.weight(1f),
                                            color = CarbCamColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold
                                        )
                                        // Shown only when the server supplied a distance. format
                                        // uses the default locale, so a German device shows a
                                        // decimal comma, for example "2,4 km". Tapping opens the
                                        // meal's place in a maps app.
                                        meal.distance_km?.let { distance ->
                                            val context = LocalContext.current
                                            val lat = meal.location_lat
                                            val lng = meal.location_lng
                                            // A missing place name becomes an empty query, so the
                                            // maps app relies on the coordinates alone.
                                            val name = meal.location_name ?: ""
                                            Text(
                                                "${"%.1f".format(distance)} km",
                                                Modifier.clickable(
                                                    interactionSource = remember { MutableInteractionSource() },
                                                    indication = null
                                                ) { openInMaps(context, lat, lng, name) },
                                                color = CarbCamColors.accentCyan, fontSize = 11.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                        if (isOwn) {
                                            Spacer(Modifier.width(8.dp))
                                            // This button shows a spinner only while deletingId
                                            // equals this meal's id.
                                            val deleting = deletingId == meal.id
                                            Box(
                                                Modifier
                                                    .clip(RoundedCornerShape(8.dp))
                                                    .background(CarbCamColors.accentRed.copy(alpha = 0.12f))
                                                    .border(1.dp, CarbCamColors.accentRed.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                                    .clickable(
                                                        interactionSource = remember { MutableInteractionSource() },
                                                        indication = null
                                                    ) { if (!deleting) mealToDelete = meal }
                                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                if (deleting) {
                                                    CircularProgressIndicator(
                                                        Modifier.size(12.dp),
                                                        color = CarbCamColors.accentRed, strokeWidth = 2.dp
                                                    )
                                                } else {
                                                    Row(
                                                        verticalAlignment = Alignment.CenterVertically,
                                                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                                                    ) {
                                                        Text("\uD83D\uDDD1", fontSize = 11.sp)
                                                        Text(
                                                            I18n.nearbyRemoveShare, color = CarbCamColors.accentRed,
                                                            fontSize = 11.sp, fontWeight = FontWeight.Medium
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // photo_urls wins whenever it is non-null. A non-null but
                                    // empty list does not fall back to photo_url. Blank entries
                                    // are removed, so a list holding only blanks shows no photos.
                                    val photos = (meal.photo_urls ?: listOfNotNull(meal.photo_url)).filter { it.isNotBlank() }
                                    if (photos.isNotEmpty()) {
                                        Spacer(Modifier.height(8.dp))
                                        // A single photo spans the card at 100 dp. Several photos
                                        // share one row in equal widths at 80 dp, so many photos
                                        // make each tile narrow. Any tap stores that photo's URL
                                        // in fullscreenPhotoUrl.
                                        if (photos.size == 1) {
                                            AsyncImage(
                                                model = photos[0],
                                                contentDescription = null,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .height(100.dp)
                                                    .clip(RoundedCornerShape(10.dp))
                                                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                                                    .clickable(
                                                        interactionSource = remember { MutableInteractionSource() },
                                                        indication = null
                                                    ) { fullscreenPhotoUrl = photos[0] },
                                                contentScale = ContentScale.Crop
                                            )
                                        } else {
                                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                                photos.forEach { url ->
                                                    AsyncImage(
                                                        model = url,
                                                        contentDescription = null,
                                                        modifier = Modifier
                                                            .weight(1f)
                                                            .height(80.dp)
                                                            .clip(RoundedCornerShape(10.dp))
                                                            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                                                            .clickable(
                                                                interactionSource = remember { MutableInteractionSource() },
                                                                indication = null
                                                            ) { fullscreenPhotoUrl = url },
                                                        contentScale = ContentScale.Crop
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        meal.foods, Modifier.fillMaxWidth(),
                                        color = CarbCamColors.textPrimary, fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold, lineHeight = 20.sp, maxLines = 3
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // The AI estimate is always shown. The user's own value
                                        // follows an arrow only when it exists and differs from
                                        // the AI value, so an equal correction shows the AI value
                                        // alone.
                                        Text(
                                            "${I18n.aiShort} ${meal.ai_carbs}g",
                                            color = CarbCamColors.accentBright, fontSize = 16.sp,
                                            fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace
                                        )
                                        meal.user_carbs?.let { userCarbs ->
                                            if (userCarbs != meal.ai_carbs) {
                                                Text("\u2192", color = CarbCamColors.textDim, fontSize = 12.sp)
                                                Text(
                                                    "${I18n.youShort} ${userCarbs}g",
                                                    color = CarbCamColors.accentCyan, fontSize = 16.sp,
                                                    fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace
                                                )
                                            }
                                        }
                                    }

                                    // The macro row appears if any of kcal, fat, protein or FPE is
                                    // positive. Inside it, each value is printed only when it is
                                    // above zero. For example, fat 12.6 and protein 0.0 show "13g"
                                    // fat and no protein entry.
                                    val hasMacros = (meal.total_kcal ?: 0) > 0 ||
                                        (meal.total_fat_g ?: 0.0) > 0.0 ||
                                        (meal.total_protein_g ?: 0.0) > 0.0 ||
                                        (meal.fpe_carbs_g ?: 0.0) > 0.0
                                    if (hasMacros) {
                                        Spacer(Modifier.height(4.dp))
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            meal.total_kcal?.takeIf { it > 0 }?.let { kcal ->
                                                Text(
                                                    "$kcal kcal", color = CarbCamColors.accentBlue,
                                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                                                )
                                            }
                                            meal.total_fat_g?.takeIf { it > 0.0 }?.let { fat ->
                                                Text(
                                                    "${"%.0f".format(fat)}g ${I18n.fat}", color = CarbCamColors.accentPurple,
                                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                                                )
                                            }
                                            meal.total_protein_g?.takeIf { it > 0.0 }?.let { protein ->
                                                Text(
                                                    "${"%.0f".format(protein)}g ${I18n.protein}", color = CarbCamColors.accentRed,
                                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                                                )
                                            }
                                            meal.fpe_carbs_g?.takeIf { it > 0.0 }?.let { fpe ->
                                                Text(
                                                    "FPE ${"%.0f".format(fpe)}g", color = CarbCamColors.accentAmber,
                                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                                                )
                                            }
                                        }
                                    }

                                    // Blank comments, including whitespace-only ones, are hidden.
                                    if (meal.comment.isNotBlank()) {
                                        Spacer(Modifier.height(6.dp))
                                        Text("\uD83D\uDCAC ${meal.comment}", color = CarbCamColors.textMuted, fontSize = 11.sp)
                                    }

                                    // These device-local preferences remember which meals this
                                    // device voted on or reported, under keys voted_<id> and
                                    // reported_<id>. They survive closing the sheet, so a
                                    // revisited card starts in its finished state.
                                    val prefs = remember { ctx.getSharedPreferences("meal_actions", Context.MODE_PRIVATE) }
                                    val alreadyVoted = remember(meal.id) { prefs.getBoolean("voted_${meal.id}", false) }
                                    // The vote button works as a small string state machine.
                                    // "idle" accepts a tap, "loading" shows a spinner, "ok" shows
                                    // success with the count, and "own" renders the own-entry
                                    // label. Keying on meal.id resets this state if the card slot
                                    // shows a different meal.
                                    var voteState by remember(meal.id) { mutableStateOf(if (alreadyVoted) "ok" else "idle") }
                                    // Counts successful votes made during this composition. It is
                                    // added to the server's helpful_count so the shown number
                                    // rises without a refetch.
                                    var helpfulExtra by remember(meal.id) { mutableStateOf(0) }
                                    val alreadyReported = remember(meal.id) { prefs.getBoolean("reported_${meal.id}", false) }
                                    // The report button uses "idle", "sending" and "done". "done"
                                    // is restored from preferences, so an already-reported meal
                                    // cannot be reported again from this device.
                                    var reportState by remember(meal.id) { mutableStateOf(if (alreadyReported) "done" else "idle") }
                                    // Controls the report dialog for this card only.
                                    var showReport by remember(meal.id) { mutableStateOf(false) }

                                    // The location block appears only for meals with a
                                    // location_name. The vote and report row is nested inside it,
                                    // so meals without a place name show neither button.
                                    meal.location_name?.let { locationName ->
                                        Spacer(Modifier.height(8.dp))
                                        val context = LocalContext.current
                                        val openLocation = {
                                            openInMaps(context, meal.location_lat, meal.location_lng, locationName)
                                        }
                                        Column(
                                            Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(CarbCamColors.surfaceDim)
                                                .border(1.dp, CarbCamColors.accentCyan.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                                        ) {
                                            val lat = meal.location_lat
                                            val lng = meal.location_lng
                                            // The mini map needs both coordinates and a latitude
                                            // other than 0.0, matching the rule the main map uses.
                                            // Without them only the place-name row is shown.
                                            if (lat != null && lng != null && lat != 0.0) {
                                                MiniMapTile(lat, lng, height = 70.dp, onClick = { openLocation() })
                                            }
                                            Row(
                                                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Text("\uD83D\uDCCD", fontSize = 13.sp)
                                                Spacer(Modifier.width(4.dp))
                                                Text(
                                                    locationName,
                                                    Modifier
                                                        .weight(1f)
                                                        .clickable(
                                                            interactionSource = remember { MutableInteractionSource() },
                                                            indication = null
                                                        ) { openLocation() },
                                                    color = CarbCamColors.accentCyan, fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold, maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                            }
                                        }

                                        // Voting and reporting are offered only for other people's
                                        // meals.
                                        if (!isOwn) {
                                            Row(
                                                Modifier.padding(top = 6.dp),
                                                horizontalArrangement = Arrangement.End,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Spacer(Modifier.weight(1f))
                                                // Adds this composition's local votes (0 or 1) to
                                                // the server count. For example, a server count of 4
                                                // after one successful tap shows 5.
                                                val helpfulCount = meal.helpful_count + helpfulExtra
                                                Box(
                                                    Modifier
                                                        .clip(RoundedCornerShape(8.dp))
                                                        .background(
                                                            when (voteState) {
                                                                "ok" -> CarbCamColors.accentGreen.copy(alpha = 0.18f)
                                                                "own" -> CarbCamColors.textDim.copy(alpha = 0.1f)
                                                                else -> CarbCamColors.surface
                                                            }
                                                        )
                                                        .border(
                                                            1.dp,
                                                            if (voteState == "ok") CarbCamColors.accentGreen
                                                            else CarbCamColors.accentGreen.copy(alpha = 0.35f),
                                                            RoundedCornerShape(8.dp)
                                                        )
                                                        .clickable(
                                                            interactionSource = remember { MutableInteractionSource() },
                                                            indication = null
                                                        ) {
                                                            // Only "idle" starts a request, which blocks double
                                                            // taps while loading and any vote after success.
                                                            // markHelpful's Boolean decides the outcome, and a
                                                            // thrown exception counts as false. Failure returns
                                                            // to "idle" so the user can try again. Success is
                                                            // persisted before the count and state change.
                                                            if (voteState == "idle") {
                                                                voteState = "loading"
                                                                scope.launch {
                                                                    val ok = runCatching {
                                                                        shareRepo.markHelpful(meal.id, installId)
                                                                    }.getOrDefault(false)
                                                                    if (ok) {
                                                                        prefs.edit().putBoolean("voted_${meal.id}", true).apply()
                                                                        helpfulExtra += 1
                                                                        voteState = "ok"
                                                                    } else {
                                                                        voteState = "idle"
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    // While the request runs, the spinner replaces the
                                                    // button's contents.
                                                    if (voteState == "loading") {
                                                        CircularProgressIndicator(
                                                            Modifier.size(13.dp),
                                                            color = CarbCamColors.accentGreen, strokeWidth = 2.dp
                                                        )
                                                    } else {
                                                        Row(
                                                            verticalAlignment = Alignment.CenterVertically,
                                                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                                                        ) {
                                                            when (voteState) {
                                                                "ok" -> {
                                                                    Text(
                                                                        "\u2713 OK", color = CarbCamColors.accentGreen,
                                                                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                                                                    )
                                                                    // After a successful vote the count appears in the
                                                                    // success colour, and only when it is positive.
                                                                    if (helpfulCount > 0) {
                                                                        Text(
                                                                            helpfulCount.toString(), color = CarbCamColors.accentGreen,
                                                                            fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                                                                        )
                                                                    }
                                                                }
                                                                "own" -> {
                                                                    Text("\uD83D\uDC64", fontSize = 12.sp)
                                                                    Text(
                                                                        I18n.ownEntry, color = CarbCamColors.textMuted,
                                                                        fontSize = 12.sp, fontWeight = FontWeight.Medium
                                                                    )
                                                                }
                                                                else -> {
                                                                    Text("\uD83D\uDC4D", fontSize = 12.sp)
                                                                    Text(
                                                                        I18n.helpful, color = CarbCamColors.accentGreen,
                                                                        fontSize = 12.sp, fontWeight = FontWeight.Medium
                                                                    )
                                                                    // Before voting, the count appears muted and only
                                                                    // when positive, so a meal with no votes shows just
                                                                    // the label.
                                                                    if (helpfulCount > 0) {
                                                                        Text(
                                                                            helpfulCount.toString(),
                                                                            color = CarbCamColors.textMuted, fontSize = 11.sp
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                Spacer(Modifier.width(6.dp))
                                                // Tapping opens the reason dialog only from "idle".
                                                // Taps are ignored while sending and once the report
                                                // is done.
                                                Box(
                                                    Modifier
                                                        .clip(RoundedCornerShape(8.dp))
                                                        .background(
                                                            if (reportState == "done") CarbCamColors.accentGreen.copy(alpha = 0.15f)
                                                            else CarbCamColors.surface
                                                        )
                                                        .border(1.dp, CarbCamColors.accentRed.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                                        .clickable(
                                                            interactionSource = remember { MutableInteractionSource() },
                                                            indication = null
                                                        ) { if (reportState == "idle") showReport = true }
                                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    // This spinner shows while the report request is in
                                                    // flight.
                                                    if (reportState == "sending") {
                                                        CircularProgressIndicator(
                                                            Modifier.size(13.dp),
                                                            color = CarbCamColors.accentRed, strokeWidth = 2.dp
                                                        )
                                                    } else {
                                                        Row(
                                                            verticalAlignment = Alignment.CenterVertically,
                                                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                                                        ) {
                                                            if (reportState == "done") {
                                                                Text(
                                                                    "\u2713", color = CarbCamColors.accentGreen,
                                                                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                                                                )
                                                                Text(
                                                                    I18n.reported, color = CarbCamColors.accentGreen,
                                                                    fontSize = 12.sp, fontWeight = FontWeight.Medium
                                                                )
                                                            } else {
                                                                Text("\uD83D\uDEA9", fontSize = 12.sp)
                                                                Text(
                                                                    I18n.reportLabel, color = CarbCamColors.accentRed,
                                                                    fontSize = 12.sp, fontWeight = FontWeight.Medium
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // selectedReason and detailText are remembered inside this
                                    // branch, so closing the dialog discards them and reopening
                                    // starts with no reason and empty text. Each pair maps a
                                    // localized label to the fixed key sent to the server.
                                    if (showReport) {
                                        var selectedReason by remember { mutableStateOf<String?>(null) }
                                        var detailText by remember { mutableStateOf("") }
                                        val reasons = listOf(
                                            SharedI18n.wrongInfo to "wrong",
                                            SharedI18n.inappropriate to "inappropriate",
                                            SharedI18n.spam to "spam",
                                            SharedI18n.otherReason to "other"
                                        )
                                        // Confirm is disabled until a reason is picked, and the
                                        // early return guards the same condition. The dialog
                                        // closes before the request starts, and the card shows
                                        // "sending" in its place. Unlike the vote, success here
                                        // means only that reportShare did not throw. Its return
                                        // value is ignored.
                                        AlertDialog(
                                            onDismissRequest = { showReport = false },
                                            confirmButton = {
                                                TextButton(
                                                    enabled = selectedReason != null,
                                                    onClick = {
                                                        val reason = selectedReason ?: return@TextButton
                                                        showReport = false
                                                        reportState = "sending"
                                                        scope.launch {
                                                            val ok = runCatching {
                                                                shareRepo.reportShare(meal.id, installId, reason, detailText)
                                                            }.isSuccess
                                                            if (ok) {
                                                                // The flag is persisted only after success. After a
                                                                // failure the card goes back to "idle", and the
                                                                // typed details are lost because the dialog state
                                                                // was discarded.
                                                                prefs.edit().putBoolean("reported_${meal.id}", true).apply()
                                                                reportState = "done"
                                                            } else {
                                                                reportState = "idle"
                                                            }
                                                        }
                                                    }
                                                ) { Text(I18n.reportLabel, color = CarbCamColors.accentRed) }
                                            },
                                            dismissButton = {
                                                TextButton(onClick = { showReport = false }) {
                                                    Text(I18n.cancel, color = CarbCamColors.textMuted)
                                                }
                                            },
                                            title = {
                                                Text(
                                                    I18n.reportLabel, color = CarbCamColors.textPrimary,
                                                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                                                )
                                            },
                                            text = {
                                                Column {
                                                    // Tapping the whole row or the radio button selects
                                                    // the same key. The keys are mutually exclusive, so
                                                    // at most one radio is ever on.
                                                    reasons.forEach { (label, key) ->
                                                        Row(
                                                            Modifier.fillMaxWidth().clickable { selectedReason = key },
                                                            verticalAlignment = Alignment.CenterVertically
                                                        ) {
                                                            RadioButton(
                                                                selected = selectedReason == key,
                                                                onClick = { selectedReason = key }
                                                            )
                                                            Text(label, color = CarbCamColors.textPrimary, fontSize = 13.sp)
                                                        }
                                                    }
                                                    // Optional free text sent with the report. It may be
                                                    // left empty, since only the reason gates the
                                                    // confirm button.
                                                    OutlinedTextField(
                                                        value = detailText,
                                                        onValueChange = { detailText = it },
                                                        modifier = Modifier.fillMaxWidth()
                                                    )
                                                }
                                            },
                                            containerColor = CarbCamColors.surface
                                        )
                                    }
                                }
                            }
                        }
                        // Extra space under the last card keeps it clear of the bottom edge, and
                        // it slightly enlarges the scroll range the paging effect checks.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }
    }
    }
}

/** Opens the place in a maps app: at its coordinates when known, else searched by [name]. */
internal fun openInMaps(context: Context, lat: Double?, lng: Double?, name: String) {
    // A geo URI carries the coordinates plus a name query. For example, lat 48.1, lng 11.5 and
    // "Cafe X" give geo:48.1,11.5?q=Cafe%20X. Without coordinates it uses 0,0, so the maps app
    // searches the name alone. Coordinates of 0.0 still count as known here.
    // FLAG_ACTIVITY_NEW_TASK lets the call work even when the context is not an Activity.
    val uri = if (lat != null && lng != null) Uri.parse("geo:$lat,$lng?q=${Uri.encode(name)}") else Uri.parse("geo:0,0?q=${Uri.encode(name)}")
    // Without a maps app the intent has no receiver; that is not an error here.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
