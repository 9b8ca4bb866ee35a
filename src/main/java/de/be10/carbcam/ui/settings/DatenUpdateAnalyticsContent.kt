/*
 * Shows a single consent toggle whose state comes from the settings snapshot.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.DatenUpdateAnalyticsContent(
    s: CarbCamSettings,
    vm: SettingsViewModel,
) {
    // Each flip passes the new boolean straight to the view model.
    SettingsToggleRow(
        I18n.analyticsConsentTitle,
        I18n.analyticsConsentToggle,
        s.analyticsConsent,
    ) { vm.setAnalyticsConsent(it) }
}
