/*
 * Binds the save-to-gallery setting to a settings switch and passes each toggle straight to the
 * view model setter.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.DatenUpdateSaveToGalleryToggle(
    settings: CarbCamSettings,
    viewModel: SettingsViewModel,
) {
    // The switch reflects settings.saveToGallery, so it changes only after the view model stores
    // the new value.
    SettingsToggleRow(
        title = I18n.savePhotosToGallery,
        hint = I18n.copyPhotosToGallerySubtitle,
        checked = settings.saveToGallery,
        onCheckedChange = viewModel::setSaveToGallery,
    )
}
