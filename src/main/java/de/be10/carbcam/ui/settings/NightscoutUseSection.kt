/*
 * Shows a single toggle row whose checked state and hint both come from settings.useNightscout.
 * Flipping it passes the new value to vm.setUseNightscout.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

internal class NightscoutUseSection(
    private val settings: CarbCamSettings,
    private val vm: SettingsViewModel
) {
    @Composable
    internal fun ColumnScope.Content() {
        // The hint and the switch read the same flag, so the active or inactive hint always
        // matches the switch position.
        SettingsToggleRow(
            title    = I18n.useNightscout,
            hint = if (settings.useNightscout) I18n.nsActiveHint else I18n.nsInactiveHint,
            checked  = settings.useNightscout,
            onCheckedChange = { vm.setUseNightscout(it) }
        )
    }
}
