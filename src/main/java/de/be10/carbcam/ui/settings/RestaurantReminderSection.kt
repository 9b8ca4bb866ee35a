/*
 * Renders the restaurant-reminder block of the settings screen inside a column. A toggle first
 * walks the runtime permissions in a fixed order before enabling the reminder through the view
 * model: notifications, then fine or coarse location, then background location behind a rationale
 * dialog. While the reminder is enabled, the block also shows a dwell-time dropdown, the home
 * location as a reverse-geocoded address with a map picker and a clear button, and a
 * blocked-entries counter with a reset link. Displayed values are read from the settings snapshot
 * `s`, every change is written through `vm`, and the blocked count comes from a repository created
 * once per composition. Three activity-result launchers and the `pendingBgLocLaunch` flag hand
 * control from one permission step to the next.
 */
package de.be10.carbcam.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.repository.RestaurantReminderRepository
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Holds the context, view model and settings snapshot for one render. `s` is only read, so a
 * change made through `vm` appears here only once the caller recomposes this section with an
 * updated `s`.
 */
internal class RestaurantReminderSection(
    private val context: Context,
    private val vm: SettingsViewModel,
    private val s: CarbCamSettings,
) {
    /**
     * Declared as a member extension on ColumnScope so callers can emit it directly inside a
     * Column. The rows below are laid out top to bottom in the order they are emitted.
     */
    @Composable
    internal operator fun ColumnScope.invoke() {
        // The repository is built once per composition with the context captured at that time, and
        // the blocked count is read from it once. Afterwards the count changes only through the
        // reset link at the bottom, so blocks added elsewhere show up only after this section
        // leaves and re-enters composition.
        val reminderRepo = remember { RestaurantReminderRepository(context) }
        var blockedCount by remember { mutableStateOf(reminderRepo.blockedCount()) }
        // Permission für Hintergrund-Standort; bei Grant Restaurant-Erinnerung aktivieren.
        val bgLocLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) vm.setRestaurantReminderEnabled(true)
        }
        // Begründungs-Dialog VOR dem System-Dialog für
        // ACCESS_BACKGROUND_LOCATION. Bei Bestätigung → Launcher starten.
        var pendingBgLocLaunch by remember { mutableStateOf(false) }
        // The rationale is shown whenever any permission step sets the flag. Every exit (confirm,
        // later, or outside dismiss) clears the flag first so the dialog closes, and only confirm
        // starts the background-location request. Choosing later leaves the reminder off, so the
        // toggle stays unchecked because `s` never changed.
        if (pendingBgLocLaunch) {
            AlertDialog(
                onDismissRequest = { pendingBgLocLaunch = false },
                confirmButton = {
                    TextButton(onClick = {
                        pendingBgLocLaunch = false
                        bgLocLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }) { Text(I18n.restaurantBgLocGrant) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingBgLocLaunch = false }) {
                        Text(I18n.restaurantBgLocLater)
                    }
                },
                title = {
                    Text(
                        I18n.restaurantBgLocRationaleTitle,
                        fontWeight = FontWeight.Bold,
                        color = CarbCamColors.textPrimary,
                    )
                },
                text = {
                    Text(
                        I18n.restaurantBgLocRationaleBody,
                        fontSize = 12.sp,
                        color = CarbCamColors.textSecondary,
                        lineHeight = 16.sp,
                    )
                },
            )
        }
        // Location‑Permission muss VOR Background‑Location beantragt
        // werden. Erst bei Grant für Fine ODER Coarse → BG‑Location nachziehen,
        // erst dann setRestaurantReminderEnabled(true).
        val fineLocLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            val fineOk = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
            // Both location permissions were requested together, so the result map has an entry
            // for each. A missing key or false counts as not granted.
            val coarseOk = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either approximate or precise location is enough to continue, matching the toggle's
            // own check. If both are denied nothing else happens: the reminder stays off and no
            // message is shown.
            if (fineOk || coarseOk) {
                // Below Android 10 (Q), background location is not a separate runtime permission,
                // so foreground location alone lets the reminder be enabled at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    pendingBgLocLaunch = true   // Begründung → Launcher
                } else {
                    vm.setRestaurantReminderEnabled(true)
                }
            }
        }
        // The callback ignores the granted flag, so the chain moves on to location even when
        // notifications were denied. It re-reads the location permissions through
        // checkSelfPermission because this launcher only reports the notification result.
        val restaurantNotifLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {
            // Nach Notif‑Antwort: fehlt Standort, diesen anfragen, sonst BG‑Location bzw. aktivieren.
            val fineOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val coarseOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (fineOk || coarseOk) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    pendingBgLocLaunch = true   // Begründung → Launcher
                } else {
                    vm.setRestaurantReminderEnabled(true)
                }
            } else {
                // Fine and coarse are requested in one dialog, so the user may grant approximate
                // location only. The result continues in the fine/coarse launcher above.
                fineLocLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
        // `checked` follows the stored setting, so switching on does not flip the toggle right
        // away. It turns on only after the whole permission chain ends in
        // setRestaurantReminderEnabled(true) and `s` is refreshed. Example on Android 14 with
        // nothing granted: tap, notification dialog, location dialog, coarse granted, rationale,
        // confirm, background dialog, granted, enabled.
        SettingsToggleRow(
            title = I18n.restaurantReminderTitle,
            hint = I18n.restaurantReminderSettingHint(s.restaurantReminderDwellMin),
            checked = s.restaurantReminderEnabled,
            onCheckedChange = { wantOn ->
                if (!wantOn) {
                    // Switching off needs no permission check and revokes nothing; it only stores
                    // the flag.
                    vm.setRestaurantReminderEnabled(false)
                    return@SettingsToggleRow
                }
                // Wollen AN. Prüfe Permissions in Reihenfolge: Notif → Fine/Coarse → BG.
                val notifOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // POST_NOTIFICATIONS exists as a runtime permission only from API 33
                    // (TIRAMISU), so older devices count as already allowed.
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                } else true
                if (!notifOk) {
                    // Returning here hands the rest of the chain to the notification launcher's
                    // callback, which repeats the location checks below.
                    restaurantNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return@SettingsToggleRow
                }
                val fineOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val coarseOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val bgOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Checked only on Q and later; on older releases `bgOk` is true, so the
                    // background branch can never trigger there.
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                } else true
                if (!fineOk && !coarseOk) {
                    // No foreground location at all: request both and stop. The fine/coarse
                    // callback then decides between the rationale dialog and enabling directly.
                    fineLocLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                    // Background location is not checked in this case; the chain reaches it only
                    // after foreground location is granted.
                    return@SettingsToggleRow
                }
                if (!bgOk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Begründung zeigen → Launcher
                    pendingBgLocLaunch = true
                    // Foreground location is present but background is missing, so only the
                    // rationale and background request remain. Reaching the enable call below
                    // needs all three checks to pass.
                    return@SettingsToggleRow
                }
                vm.setRestaurantReminderEnabled(true)
            },
        )
        // The dwell, home and radius controls exist only while the reminder is enabled. Turning it
        // off hides them but keeps their stored values.
        if (s.restaurantReminderEnabled) {
            Spacer(Modifier.height(8.dp))
            // Dwell‑Zeit als Dropdown, Preset‑Liste 10..90 in 5er‑Schritten.
            val dwellSteps = remember { (10..90 step 5).toList() }
            var dwellExpanded by remember { mutableStateOf(false) }
            // The label takes the remaining width via weight, which pushes the dwell chip to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = I18n.restaurantReminderDwellLabel + ":",
                    color = CarbCamColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The Box gives the DropdownMenu the chip's position as its anchor, so the menu
                // opens at the chip.
                Box {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(CarbCamColors.accentBright.copy(alpha = 0.10f))
                            .border(1.dp, CarbCamColors.accentBright.copy(alpha = 0.4f),
                                    RoundedCornerShape(8.dp))
                            .clickable { dwellExpanded = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip always shows the stored minutes plus a down-arrow marker, not
                        // the last preset that was clicked.
                        Text(
                            text = I18n.restaurantReminderDwellMinutes(s.restaurantReminderDwellMin) +
                                "  ▾",
                            color = CarbCamColors.accentBright,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // The menu height is capped at 240dp so the 17 entries do not fill the screen.
                    DropdownMenu(
                        expanded = dwellExpanded,
                        onDismissRequest = { dwellExpanded = false },
                        modifier = Modifier
                            .background(CarbCamColors.surface)
                            .heightIn(max = 240.dp),
                    ) {
                        // Each entry compares its value to the stored dwell time for highlighting.
                        // A click writes the value through `vm` and closes the menu; the chip
                        // updates once `s` reflects the write.
                        dwellSteps.forEach { min ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        I18n.restaurantReminderDwellMinutes(min),
                                        color = if (min == s.restaurantReminderDwellMin)
                                            CarbCamColors.accentBright else CarbCamColors.textPrimary,
                                        fontWeight = if (min == s.restaurantReminderDwellMin)
                                            FontWeight.Bold else FontWeight.Normal,
                                    )
                                },
                                onClick = {
                                    vm.setRestaurantReminderDwellMin(min)
                                    dwellExpanded = false
                                },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Home-Standort mit Info-Dialog.
            var homeInfoOpen by remember { mutableStateOf(false) }
            // The home counts as unset only when both coordinates are exactly 0.0. Example: lat
            // 0.0 with lng 8.4 counts as set, while a point at exactly 0,0 reads as unset.
            val homeSet = s.restaurantReminderHomeLat != 0.0 ||
                s.restaurantReminderHomeLng != 0.0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = I18n.restaurantHomeTitle,
                    color = CarbCamColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The small button only opens the info dialog; it changes no settings.
                IconButton(
                    onClick = { homeInfoOpen = true },
                    modifier = Modifier.size(28.dp),
                ) {
                    // Draws an info glyph by hand. The ring radius is 42% of the smaller side,
                    // about 7.6dp for 18dp. A dot sits 0.35·r above center and a stem runs from
                    // just above center to 0.45·r below it.
                    Canvas(modifier = Modifier.size(18.dp)) {
                        val cx = size.width / 2f
                        val cy = size.height / 2f
                        val r = size.minDimension * 0.42f
                        drawCircle(
                            color = CarbCamColors.accentBright,
                            radius = r,
                            center = Offset(cx, cy),
                            style = Stroke(width = r * 0.15f),
                        )
                        drawCircle(
                            color = CarbCamColors.accentBright,
                            radius = r * 0.10f,
                            center = Offset(cx, cy - r * 0.35f),
                        )
                        drawLine(CarbCamColors.accentBright,
                            Offset(cx, cy - r * 0.05f), Offset(cx, cy + r * 0.45f),
                            strokeWidth = r * 0.18f)
                    }
                }
            }
            // The info dialog has only a close button and leaves every setting unchanged.
            if (homeInfoOpen) {
                AlertDialog(
                    onDismissRequest = { homeInfoOpen = false },
                    confirmButton = {
                        TextButton(onClick = { homeInfoOpen = false }) {
                            Text(I18n.close, color = CarbCamColors.accentBright, fontWeight = FontWeight.Bold)
                        }
                    },
                    title = {
                        Text(
                            I18n.restaurantHomeInfoTitle,
                            color = CarbCamColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                    text = {
                        Text(
                            I18n.restaurantHomeInfoBody,
                            color = CarbCamColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    },
                    containerColor = CarbCamColors.surface,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Reverse-Geocoding der gespeicherten Home-Koords, damit die
            // Adresse statt nur der Koordinaten angezeigt wird.
            // Nur bei Änderung der Koords neu abfragen.
            val addrCtx = LocalContext.current
            // The label state is remembered without keys. The effect below is keyed on both
            // coordinates, so a change restarts the lookup and cancels any lookup still running.
            val addressLabel = remember { mutableStateOf<String?>(null) }
            LaunchedEffect(s.restaurantReminderHomeLat, s.restaurantReminderHomeLng) {
                // `homeSet` is the value from the composition that started this effect. Clearing
                // the label when unset stops an old address from lingering after the home is
                // cleared.
                if (!homeSet) {
                    addressLabel.value = null
                    return@LaunchedEffect
                }
                // The app's own Geocoder class is used here. The old address stays visible until
                // the new result arrives, and a null result leaves the label null so the
                // coordinates are shown instead.
                addressLabel.value = de.be10.carbcam.data.geo.Geocoder(addrCtx)
                    .reverseGeocode(
                        s.restaurantReminderHomeLat,
                        s.restaurantReminderHomeLng,
                    )
                    ?.let { "${it.displayName}" }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the not-set text, else the address, else both coordinates at 5 decimals.
                // String.format uses the default locale, so 52.520008 shows as "52.52001" in
                // English and "52,52001" in German.
                Text(
                    text = if (!homeSet) I18n.restaurantHomeNotSet
                        else addressLabel.value
                            ?: "${"%.5f".format(s.restaurantReminderHomeLat)}, " +
                                "${"%.5f".format(s.restaurantReminderHomeLng)}",
                    color = if (homeSet) CarbCamColors.textPrimary else CarbCamColors.textMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The radius is shown only for a set home, with a plain metre suffix, for example
                // "…: 50m".
                if (homeSet) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = I18n.restaurantHomeRadiusLabel + ": " +
                            "${s.restaurantReminderHomeRadiusM}m",
                        color = CarbCamColors.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
            // Radius wird im Karten-Picker eingestellt.
            Spacer(Modifier.height(12.dp))
            // Karten-Picker als Modal öffnen.
            var showHomePicker by remember { mutableStateOf(false) }
            // The picker opens at the stored home, or 0/0 when unset. A stored radius of 0 or less
            // falls back to 50 (0 becomes 50, 120 stays 120). Confirm writes all three values in
            // one call and closes; dismiss discards the picker's values.
            if (showHomePicker) {
                RestaurantHomeMapPicker(
                    initialLat = s.restaurantReminderHomeLat,
                    initialLng = s.restaurantReminderHomeLng,
                    initialRadiusM = s.restaurantReminderHomeRadiusM.takeIf { it > 0 } ?: 50,
                    onConfirm = { lat, lng, radiusM ->
                        vm.setRestaurantReminderHome(lat, lng, radiusM)
                        showHomePicker = false
                    },
                    onDismiss = { showHomePicker = false },
                )
            }
            // The button label switches between set and update depending on `homeSet`. The
            // clickable uses a remembered interaction source with no indication, so it shows no
            // ripple.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (homeSet) I18n.restaurantHomeUpdateOnMap
                           else I18n.restaurantHomeSetOnMap,
                    color = CarbCamColors.accentBright,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(CarbCamColors.accentBright.copy(alpha = 0.12f),
                                    RoundedCornerShape(8.dp))
                        .border(1.dp, CarbCamColors.accentBright, RoundedCornerShape(8.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { showHomePicker = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // The delete icon only appears for a set home. Clearing goes through `vm`; once
                // `s` is updated, `homeSet` becomes false and the effect above resets the address
                // label.
                if (homeSet) {
                    Spacer(Modifier.width(12.dp))
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = I18n.restaurantHomeClear,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { vm.clearRestaurantReminderHome() },
                        tint = CarbCamColors.accentRed,
                    )
                }
            }
        }
        // The blocked row needs the reminder enabled and a positive count read from the
        // repository.
        if (s.restaurantReminderEnabled && blockedCount > 0) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = I18n.restaurantReminderBlockedCount(blockedCount),
                    color = CarbCamColors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = I18n.restaurantReminderResetBlocked,
                    color = CarbCamColors.accentBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // The count is not re-read from the repository, so it is zeroed
                            // locally, which hides this row on the next recomposition.
                            reminderRepo.resetBlocked()
                            blockedCount = 0
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
    }
}
