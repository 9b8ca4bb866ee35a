/*
 * Toggle for the engagement reminder. Unlike the bolus row, it saves the new value first. On
 * Android 13 and later it then requests POST_NOTIFICATIONS when that permission is missing.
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

/** Engagement-Reminder Toggle + POST_NOTIFICATIONS-Permission ab Android 13. */
@Composable
fun ColumnScope.EngagementReminderRow(
    s: CarbCamSettings,
    vm: SettingsViewModel,
    context: Context,
    engagementNotifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val i = I18n
    SettingsToggleRow(
        title = i.engagementReminderToggle,
        hint = i.engagementReminderHint,
        checked = s.engagementReminderEnabled,
        onCheckedChange = { enable ->
            vm.setEngagementReminderEnabled(enable)
            if (enable && Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // The request runs only when enabling on API 33 or later without the grant.
                // Disabling, or enabling when already granted, launches nothing.
                if (!granted) engagementNotifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        },
    )
}
