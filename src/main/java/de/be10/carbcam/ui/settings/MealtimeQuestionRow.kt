/*
 * Toggle for the mealtime question reminder. It stores the new value immediately. On Android 13
 * and later it requests POST_NOTIFICATIONS through the launcher passed in as
 * engagementNotifPermLauncher, so both reminder rows can share one launcher.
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

/** Mahlzeit-Frage Toggle + POST_NOTIFICATIONS-Permission ab Android 13. */
@Composable
fun ColumnScope.MealtimeQuestionRow(
    s: CarbCamSettings,
    vm: SettingsViewModel,
    context: Context,
    engagementNotifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val i = I18n
    SettingsToggleRow(
        title = i.mealtimeQuestionToggle,
        hint = i.mealtimeQuestionHint,
        checked = s.mealtimeQuestionReminderEnabled,
        onCheckedChange = { enable ->
            vm.setMealtimeQuestionReminderEnabled(enable)
            if (enable && Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // This fires only when enabling on API 33 or later and the permission is not yet
                // granted.
                if (!granted) engagementNotifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        },
    )
}
