/*
 * Shows the pro-analysis switch through the shared SettingsToggleRow, fed with the stored
 * proAnalyse flag and a setter that pushes changes to the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Refine-Modell-Toggle „Pro analysieren".
 */
internal class ProAnalyseToggleRow(
    private val settings: CarbCamSettings,
    private val model: SettingsViewModel,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // remember keyed on model keeps one setter instance across recompositions until the
            // model changes.
            SettingsToggleRow(
                I18n.settingsProAnalyseLabel,
                I18n.refineSubtitleAndroid,
                settings.proAnalyse,
                remember(model) { ProAnalyseSetter(model) },
            )
    }
}
