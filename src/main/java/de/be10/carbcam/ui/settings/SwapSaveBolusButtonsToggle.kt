/*
 * Shows a settings switch with a hint for swapping the save and bolus buttons; the checked state
 * mirrors the settings and each flip is handed to the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
fun ColumnScope.SwapSaveBolusButtonsToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    SettingsToggleRow(
        title = I18n.swapSaveBolusButtonsSetting,
        hint = I18n.swapSaveBolusButtonsSettingHint,
        checked = settings.swapSaveBolusButtons,
        onCheckedChange = remember(model) { { model.setSwapSaveBolusButtons(it) } },
    )
}
