/*
 * Fills an open dropdown menu with one item for each dwell step, in list order, each labelled by
 * DwellSettingText.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.DwellDropdownContent(
    dwellSteps: List<Int>,
    vm: SettingsViewModel,
    s: CarbCamSettings,
    dwellExpanded: MutableState<Boolean>,
) {
  for (v in dwellSteps) {
    DropdownMenuItem(
      text = { DwellSettingText(v, s) },
      onClick = { vm.setRestaurantReminderDwellMin(v); dwellExpanded.value = false },
    )
  }
}
