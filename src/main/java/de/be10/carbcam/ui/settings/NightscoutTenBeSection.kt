/*
 * Shows a single toggle row whose checked state and hint both come from settings.useTenBe.
 * Flipping it passes the new value to vm.setUseTenBe.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

internal class NightscoutTenBeSection(
    private val settings: CarbCamSettings,
    private val vm: SettingsViewModel
) {
    @Composable
    internal fun ColumnScope.Content() {
        // The hint and the switch read the same flag, so the managed or self-hosted text always
        // matches the switch position.
        SettingsToggleRow(
            title    = "ns.managed.example Hosting",
            hint = if (settings.useTenBe) I18n.tenbeManaged else I18n.selfHosted,
            checked  = settings.useTenBe,
            onCheckedChange = { vm.setUseTenBe(it) }
        )
    }
}
