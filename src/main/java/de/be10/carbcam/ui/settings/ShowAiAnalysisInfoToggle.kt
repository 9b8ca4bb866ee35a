/*
 * Shows a settings switch, with no hint, for whether AI analysis info is displayed; its state
 * comes from the settings and each change goes to the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
fun ColumnScope.ShowAiAnalysisInfoToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    SettingsToggleRow(
        title = I18n.showAiAnalysisInfo,
        checked = settings.showAiAnalysisInfo,
        onCheckedChange = remember(model) { { model.setShowAiAnalysisInfo(it) } },
    )
}
