/*
 * Renders the save-location switch in the settings column and keeps the stored flag in step with
 * the location permission. Switching on writes true at once when the repository reports the
 * permission; otherwise it starts a system request, and the result callback writes the flag.
 * Switching off writes false directly. The switch shows settings.saveLocation, so it flips only
 * once the view model stores a new value. A remembered boolean controls the alert dialog: the
 * result callback sets it, and either button or a dismissal clears it.
 */
package de.be10.carbcam.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.DatenUpdateLocationSection(
    settings: CarbCamSettings,
    viewModel: SettingsViewModel,
) {
    // Turning ON requests the location permission if it is missing; if the permission has been
    // permanently denied, a dialog offers to open the app's system settings.
    val locCtx = LocalContext.current
    // Remembered so the cast to CarbCamApp runs once; the cast throws if the application object is
    // of another class.
    val locApp = remember { locCtx.applicationContext as CarbCamApp }
    // Plain remember, so an open dialog is not restored after the activity is recreated.
    var showLocDeniedDialog by remember { mutableStateOf(false) }
    val locPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val anyGranted = result.values.any { it }
        viewModel.setSaveLocation(anyGranted)
        if (!anyGranted) {
            // If we cannot ask again, the system has actually denied — show the dialog.
            val activity = locCtx as? Activity
            // A context that is not an Activity yields false, so no dialog appears; only the
            // rationale flag of the fine permission is consulted.
            val permanentlyDenied = activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            if (permanentlyDenied) {
                showLocDeniedDialog = true
            }
        }
    }
    SettingsToggleRow(
        title = I18n.locationEnabled,
        hint = I18n.locationHint,
        checked = settings.saveLocation,
        onCheckedChange = { want ->
            if (want) {
                if (locApp.container.locationRepository.hasPermission()) {
                    viewModel.setSaveLocation(true)
                } else {
                    // Both permissions are requested so the system may grant approximate location
                    // alone; the flag is written only in the result callback.
                    locPermLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }
            } else {
                viewModel.setSaveLocation(false)
            }
        },
    )
    if (showLocDeniedDialog) {
        AlertDialog(
            onDismissRequest = { showLocDeniedDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLocDeniedDialog = false
                    runCatching {
                        // runCatching drops any failure to start the screen, and NEW_TASK lets the
                        // intent start from a context that may not be an Activity.
                        locCtx.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", locCtx.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text(I18n.openSettings) }
            },
            dismissButton = {
                TextButton(onClick = { showLocDeniedDialog = false }) { Text(I18n.cancel) }
            },
            title = { Text(I18n.locationPermissionDeniedTitle) },
            text = { Text(I18n.locationPermissionDeniedBody) },
            containerColor = CarbCamColors.surface,
        )
    }

}
