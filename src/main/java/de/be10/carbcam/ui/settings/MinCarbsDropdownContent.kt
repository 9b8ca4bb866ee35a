/*
 * Fills an open dropdown menu with one item for each minimum-carbs step, in list order, each
 * labelled by MealCarbsLabel using the current settings.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.MinCarbsDropdownContent(
    minCarbsSteps: List<Int>,
    vm: SettingsViewModel,
    s: CarbCamSettings,
    minCarbsExpanded: MutableState<Boolean>,
) {
  for (v in minCarbsSteps) {
    DropdownMenuItem(
      text = { MealCarbsLabel(v, s) },
      onClick = { vm.setMealReminderMinCarbs(v); minCarbsExpanded.value = false },
    )
  }
}
