/*
 * Shows a toggle for the carbohydrate warning limit, which is stored as one integer in which 0
 * means off. While the stored value is positive, a limit row appears below the toggle. Both
 * controls write through the view model's setCarbWarnLimit.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Section: carb warn limit (toggle + limit row).
 */
internal class NightscoutCarbWarnContent(
    private val settings: CarbCamSettings,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        val carbWarnSettingTitle = I18n.carbWarnSettingTitle
        val carbWarnSettingSubtitle = I18n.carbWarnSettingSubtitle
        // The checked state is derived from limit > 0, so any positive value shows as on.
        // Switching on writes 100 as the starting limit, and switching off writes 0.
        SettingsToggleRow(title = carbWarnSettingTitle, hint = carbWarnSettingSubtitle,
            checked = settings.carbWarnLimit > 0,
            onCheckedChange = { viewModel.setCarbWarnLimit(if (it) 100 else 0) })

        // Sub-setting: carb warn limit (only visible when active)
        if (settings.carbWarnLimit > 0) {
            Spacer(Modifier.height(6.dp))
            // The method reference routes edits in the limit row to the same setter the toggle
            // uses.
            CarbWarnLimitRow(settings.carbWarnLimit, viewModel::setCarbWarnLimit)
        }
    }
}
