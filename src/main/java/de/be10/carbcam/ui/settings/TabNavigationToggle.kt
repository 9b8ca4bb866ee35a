/*
 * Shows a switch that chooses whether tabs sit at the bottom, bound to the tabBottom setting.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
fun ColumnScope.TabNavigationToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    // The hint names the current placement, so a checked switch shows the bottom text and an
    // unchecked one shows the top text.
    SettingsToggleRow(
        title = I18n.tabNavigation,
        hint = if (settings.tabBottom) I18n.tabsBottom else I18n.tabsTop,
        checked = settings.tabBottom,
        onCheckedChange = remember(model) { { model.setTabBottom(it) } },
    )
}
