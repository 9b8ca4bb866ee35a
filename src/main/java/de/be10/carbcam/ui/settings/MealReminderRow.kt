/*
 * Adds the meal-reminder toggle to a settings column and, while it is on, a chip that opens a
 * dropdown for the minimum carbs. Turning it on saves the setting first. On API 33 and later, it
 * then asks for notification permission if that is not granted yet, through the launcher that the
 * caller owns. The menu items come from MinCarbsDropdownContent, which also gets the view model
 * and the expanded flag.
 */
package de.be10.carbcam.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Mahlzeiten-Erinnerung Toggle + POST_NOTIFICATIONS-Permission ab Android 13; while it is on, the
 * minimum carbs that a treatment of another app needs for the reminder.
 */
@Composable
fun ColumnScope.MealReminderRow(
    s: CarbCamSettings,
    vm: SettingsViewModel,
    context: Context,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // The setting is written before any permission request, so it is on whatever the user answers
    // to the system dialog.
    SettingsToggleRow(
        title = I18n.mealReminderTitle,
        hint = I18n.mealReminderHint(s.mealReminderMinCarbs),
        checked = s.mealReminderEnabled,
        onCheckedChange = { enable ->
            vm.setMealReminderEnabled(enable)
            if (enable && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        },
    )
    // Returning early drops the dropdown and its remembered state, so turning the reminder on
    // again starts with the menu closed.
    if (!s.mealReminderEnabled) return
    // The steps span the range that the settings repository accepts.
    val minCarbsSteps = remember { (5..100 step 5).toList() }
    // Opened by a click on the chip, closed by a dismiss, and handed to the menu content so a pick
    // can close it.
    val minCarbsExpanded = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.mealReminderMinCarbs, Modifier.weight(1f), color = CarbCamColors.textSecondary, fontSize = 14.sp)
        Box {
            Row(
                Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable { minCarbsExpanded.value = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The chip shows the current minimum, followed by a down arrow.
                MealCarbsLabel(s.mealReminderMinCarbs, s)
                Text(" ▾", color = CarbCamColors.accentBright)
            }
            // Inside the Box, the menu is anchored to the chip it opens from.
            DropdownMenu(
                expanded = minCarbsExpanded.value,
                onDismissRequest = { minCarbsExpanded.value = false },
                containerColor = CarbCamColors.surface,
            ) { MinCarbsDropdownContent(minCarbsSteps, vm, s, minCarbsExpanded) }
        }
    }
}
