/*
 * Shows a settings switch without a hint for scan tips, checked from the settings snapshot and
 * writing each change through the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
fun ColumnScope.ShowScanTipsToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    // Keying remember on model keeps the callback stable across recompositions.
    SettingsToggleRow(
        title = I18n.showScanTips,
        checked = settings.showScanTips,
        onCheckedChange = remember(model) { { model.setShowScanTips(it) } },
    )
}
