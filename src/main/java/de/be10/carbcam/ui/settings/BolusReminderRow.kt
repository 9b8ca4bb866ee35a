/*
 * Notification toggle for the bolus reminder that only stores "on" once posting notifications is
 * allowed. On Android 13 and later it checks POST_NOTIFICATIONS first and, when it is missing,
 * starts the launcher's permission request instead of saving anything here.
 */
package de.be10.carbcam.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/** Bolus-Erinnerung Toggle; ab Android 13 erst nach POST_NOTIFICATIONS-Erlaubnis aktiviert. */
@Composable
fun ColumnScope.BolusReminderRow(
    s: CarbCamSettings,
    vm: SettingsViewModel,
    context: Context,
    bolusNotifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val i = I18n
    SettingsToggleRow(
        title = i.bolusReminderTitle,
        hint = i.bolusReminderHint,
        checked = s.bolusReminderEnabled,
        onCheckedChange = { enable ->
            if (!enable) vm.setBolusReminderEnabled(false)
            else if (Build.VERSION.SDK_INT >= 33) {
                // Turning the toggle off never needs a permission. A refused or pending request
                // leaves the stored setting unchanged here.
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // On older APIs this permission is not requested at runtime, so the else branch
                // below enables the reminder directly.
                if (granted) vm.setBolusReminderEnabled(true)
                else bolusNotifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else vm.setBolusReminderEnabled(true)
        },
    )
}
