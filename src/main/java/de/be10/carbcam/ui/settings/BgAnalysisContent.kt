/*
 * Shows one toggle row that reflects the bgAnalysisEnabled setting and passes each user flip to
 * the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.BgAnalysisContent(settings: CarbCamSettings, model: SettingsViewModel) {
    // The change callback is remembered per model, so recomposition reuses the same lambda unless
    // the view model changes.
    SettingsToggleRow(
        title = I18n.bgAnalysis,
        hint = I18n.bgAnalysisHint,
        checked = settings.bgAnalysisEnabled,
        onCheckedChange = remember(model) { { on: Boolean -> model.setBgAnalysisEnabled(on); Unit } }
    )
}
