/*
 * Provides the small building blocks shared by the settings pages: a unit-aware BG threshold
 * picker, number and step inputs, result and error boxes, a map dialog for the restaurant reminder
 * home, a debounced saver for text fields and a suspend check of an own AI key. The pickers and
 * input rows keep only local UI state, such as an open menu or a chosen radius, and pass new
 * values to caller callbacks, leaving storage to the caller. DebouncedTextPersist pairs a
 * restartable delay with a dispose hook, so a typed value can reach onCommit either after a pause
 * or when the field leaves composition.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.rememberCameraPositionState
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedBgUnits
import de.be10.carbcam.shared.util.SharedRestaurantReminder
import de.be10.carbcam.ui.components.CarbCamTextField
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel
import kotlinx.coroutines.launch

/** A BG threshold as shown in the user's unit. */
fun bgThresholdDisplay(isMmol: Boolean, mgdl: Int): String = SharedBgUnits.format(mgdl.toDouble(), if (isMmol) "mmol" else "mg")

/** A threshold value with a dropdown of the values in [range], in steps of 10 mg/dl. */
@Composable
internal fun BgThresholdPicker(value: Int, units: String, range: IntRange, accent: Color, onChange: (Int) -> Unit) {
    // The open flag survives recomposition through remember but is not saved across configuration
    // changes, so a rotation closes the menu.
    val open = remember { mutableStateOf(false) }
    // Any unit string containing "mmol", such as "mmol/L", selects mmol display; every other
    // string falls back to mg/dl formatting.
    val isMmol = units.contains("mmol")
    Box {
        Text(
            bgThresholdDisplay(isMmol, value), color = accent, fontWeight = FontWeight.Bold,
            modifier = Modifier.background(CarbCamColors.surfaceDim, RoundedCornerShape(8.dp)).clickable { open.value = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        // Dismissing the menu, for example by tapping outside, only closes it and leaves the value
        // unchanged.
        DropdownMenu(open.value, { open.value = false }) {
            // Steps start at range.first, so 70..180 gives 70, 80, …, 180 (12 items), while
            // 65..180 gives 65, 75, …, 175, and the upper bound appears only when it can be
            // reached in steps of 10. Entries are always mg/dl; only the shown text is converted.
            for (v in range step 10) {
                DropdownMenuItem(text = { BgThresholdText(v, value, accent, isMmol) }, onClick = { open.value = false; onChange(v) })
            }
        }
    }
}

/** A daily goal with a number field; 0 means no goal. */
@Composable
internal fun GoalInputRow(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CarbCamColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Input parsing drops non-digits and then keeps the first five digits, so "1,250" becomes
        // 1250 and "1234567" becomes 12345. Five digits stay far below Int overflow. Empty or
        // all-letter input yields 0, which shows as an empty field with the "0" placeholder.
        CarbCamTextField(
            value = if (value > 0) value.toString() else "",
            onValueChange = { t -> onChange(t.filter(Char::isDigit).take(5).toIntOrNull() ?: 0) },
            modifier = Modifier.width(110.dp),
            placeholder = "0",
        )
    }
}

/** One AAPS package choice in the menu; the chosen one is bold. */
@Composable
internal fun AapsOptionItemText(label: String, selected: Boolean) {
    Text(label, color = if (selected) CarbCamColors.accentBright else CarbCamColors.textPrimary,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

/**
 * Builds NightscoutAapsMenuContent from the options, settings, view model and the shared open
 * flag, then invokes the result on this ColumnScope so its items are laid out in the caller's menu
 * column.
 */
@Composable
internal fun ColumnScope.NightscoutAapsMenuItems(
    aapsOptions: List<Pair<String, String>>,
    settings: CarbCamSettings,
    model: SettingsViewModel,
    aapsMenuOpen: MutableState<Boolean>,
) = NightscoutAapsMenuContent(aapsOptions, settings, model, aapsMenuOpen)(this)

/** The carb limit above which sending carbs asks first, in steps of 10 g. */
@Composable
internal fun CarbWarnLimitRow(limit: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Minus stops at 10 and plus stops at 300; for example 15 minus 10 gives 5, which is
        // raised to 10. Clamping applies only to the new value, so a stored limit outside 10..300
        // is shown unchanged until a button is pressed.
        TextButton(onClick = { onChange((limit - 10).coerceAtLeast(10)) }) { Text("−") }
        Text("$limit g", fontWeight = FontWeight.Bold, color = CarbCamColors.textPrimary)
        TextButton(onClick = { onChange((limit + 10).coerceAtMost(300)) }) { Text("+") }
    }
}

/**
 * Saves a typed value 800 ms after the last keystroke, and at once when the field leaves the
 * screen; an untouched field is never written.
 */
@Composable
internal fun <T> DebouncedTextPersist(value: T, touched: Boolean, onCommit: (T) -> Unit) {
    // These holders let the dispose callback read the latest flag, callback and value instead of
    // those captured on first composition, because the DisposableEffect keyed on Unit is set up
    // only once.
    val currentTouched = rememberUpdatedState(touched)
    val currentPersist = rememberUpdatedState(onCommit)
    val currentLocal = rememberUpdatedState(value)
    // Keyed on value, so each change cancels the running delay and starts a new one, and only a
    // value left unchanged for 800 ms reaches onCommit. Typing "1", "12", "123" within 800 ms
    // commits only "123".
    androidx.compose.runtime.LaunchedEffect(value) {
        // touched is read when the effect starts, so a value that changes while untouched, for
        // example one loaded from settings, is not written back.
        if (!touched) return@LaunchedEffect
        kotlinx.coroutines.delay(800)
        onCommit(value)
    }
    // Runs once, on leaving composition, and hands the current flag, callback and value to
    // DebouncedTextPersistDisposable, so an edit whose delay was cancelled by leaving is not
    // simply lost.
    DisposableEffect(Unit) { onDispose { DebouncedTextPersistDisposable(currentTouched, currentPersist, currentLocal).dispose() } }
}

/** The checks of a successful connection test, one line each. */
@Composable
internal fun TestResultBox(status: Boolean, treatments: Boolean, entries: Boolean, write: Boolean) {
    // The background is the green tint even when flags are false; only each line shows a tick or a
    // cross in green or red, always in the order Status, Treatments, Entries, Write.
    Column(Modifier.fillMaxWidth().background(CarbCamColors.accentGreen.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp)) {
        listOf("Status" to status, "Treatments" to treatments, "Entries" to entries, "Write" to write).forEach { (label, ok) ->
            Text((if (ok) "✓ " else "✗ ") + label, color = if (ok) CarbCamColors.accentGreen else CarbCamColors.accentRed, fontSize = 13.sp)
        }
    }
}

/**
 * A full-width, red-tinted box that shows the message exactly as given.
 */
@Composable
internal fun ErrorBox(message: String) {
    Text(message, color = CarbCamColors.accentRed, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(CarbCamColors.accentRed.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp))
}

/**
 * Picks the home for the restaurant reminder: the map's centre, or the current location, with
 * the radius around it where no reminder fires.
 */
@Composable
internal fun RestaurantHomeMapPicker(
    initialLat: Double,
    initialLng: Double,
    initialRadiusM: Int,
    onConfirm: (Double, Double, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The application context must be a CarbCamApp; any other type throws ClassCastException here.
    val app = ctx.applicationContext as CarbCamApp
    val scope = rememberCoroutineScope()
    // The camera starts on the given home at zoom 15. Because its state is remembered, new initial
    // arguments on later recompositions do not move it.
    val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(LatLng(initialLat, initialLng), 15f) }
    // The radius is seeded once. If initialRadiusM matches none of the four chips, no chip appears
    // selected, but saving still sends that value until a chip is tapped.
    val radius = remember { mutableStateOf(initialRadiusM) }
    // Saving reads the camera target at the moment of the tap, which is the map centre after any
    // panning or location jump, together with the chosen radius. Both dismiss paths only call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(I18n.restaurantHomeInfoTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GoogleMap(Modifier.fillMaxWidth().height(220.dp), cameraPositionState = camera)
                TextButton(onClick = {
                    scope.launch {
                        // The capture runs in the composition scope and is cancelled if the dialog
                        // leaves composition. A null result leaves the camera where it is;
                        // otherwise it moves there at zoom 15.
                        app.container.locationRepository.captureCoordinates()?.let { (lat, lng) ->
                            camera.position = CameraPosition.fromLatLngZoom(LatLng(lat, lng), 15f)
                        }
                    }
                }) { Text(I18n.locationSection) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(SharedRestaurantReminder.MIN_HOME_RADIUS_M, SharedRestaurantReminder.DEFAULT_HOME_RADIUS_M, 100, SharedRestaurantReminder.MAX_HOME_RADIUS_M)
                        .forEach { r -> FilterChip(radius.value == r, { radius.value = r }, { Text("$r m") }) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { camera.position.target.let { onConfirm(it.latitude, it.longitude, radius.value) } }) { Text(I18n.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(I18n.cancel) } },
    )
}

/** Checks an own AI key against the chosen provider: "valid", "invalid" or "untestable". */
internal suspend fun runByokTest(ctx: Context, s: CarbCamSettings, key: String): String {
    // Starts empty and is filled by ByokVerifyAction, which expects its key and result as Compose
    // states.
    val result = mutableStateOf("")
    // coroutineScope returns only after every coroutine launched into it has finished, so result
    // is read after the check has run. If the action never writes, the initial value is returned.
    kotlinx.coroutines.coroutineScope { ByokVerifyAction(ctx, s, mutableStateOf(key), result)(this) }
    return result.value
}
