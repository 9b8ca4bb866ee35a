/*
 * Shows a single developer switch whose checked state is read from the settings object given at
 * construction and whose changes go straight to the view model's setter.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Dev toggle in the KI provider section that disables the KI cache.
 */
internal class KiProviderCacheRow(private val settings: CarbCamSettings, private val viewModel: SettingsViewModel) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        val forceNoCache = settings.devForceNoCache
        // The setter is passed as a function reference, so the toggle's new Boolean is forwarded
        // unchanged.
        SettingsToggleRow(
            title = "KI-Cache deaktivieren (Dev)",
            hint = "Nur dt0: jeder Scan frisch an den Provider, ohne BYOK. Burnt Quota/Kosten.",
            checked = forceNoCache,
            onCheckedChange = viewModel::setDevForceNoCache
        )
        }
    }
}
