/*
 * Shows a switch for the what's-new display whose checked state is the negation of the
 * dismissed-forever flag.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Inverted-Logik: ON = dismissedForever=false, OFF = dismissedForever=true.
 */
@Composable
fun ColumnScope.WhatsNewToggle(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    // The raw switch state goes to setWhatsNewEnabled rather than the dismissed flag, so a
    // dismissed setting shows as off and turning it on sends true.
    SettingsToggleRow(
        title = I18n.whatsNewShowSetting,
        checked = !settings.whatsNewDismissedForever,
        onCheckedChange = remember(model) { { model.setWhatsNewEnabled(it) } },
    )
}
