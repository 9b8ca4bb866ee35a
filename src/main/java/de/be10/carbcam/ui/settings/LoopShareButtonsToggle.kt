/*
 * Shows a settings switch with a hint for the loop share buttons, reading its state from the
 * settings snapshot and passing each change to the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
fun ColumnScope.LoopShareButtonsToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    // The callback is remembered per model, so recompositions reuse the same lambda.
    SettingsToggleRow(
        title = I18n.loopShareButtonsSetting,
        hint = I18n.loopShareButtonsSettingHint,
        checked = settings.loopShareButtonsEnabled,
        onCheckedChange = remember(model) { { model.setLoopShareButtonsEnabled(it) } },
    )
}
