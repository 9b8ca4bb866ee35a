/*
 * Renders a dropdown menu body with one item per option pair. The second value is the label, and
 * the first is compared with the current override to mark the selected item. On click, the first
 * value is stored through the view model.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.viewmodel.SettingsViewModel

internal class NightscoutAapsMenuContent(
    private val aapsOptions: List<Pair<String, String>>,
    private val settings: CarbCamSettings,
    private val model: SettingsViewModel,
    private val aapsMenuOpen: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        dropdownMenuScope: ColumnScope,
    ) = with(dropdownMenuScope) {
        aapsOptions.forEach { option ->
            DropdownMenuItem(
                text = { AapsOptionItemText(option.second, selected = option.first == settings.aapsPackageOverride) },
                onClick = remember(model, option.first) { {
                    model.setAapsPackageOverride(option.first)
                    // Clearing the shared flag closes the menu after the new override is stored.
                    aapsMenuOpen.value = false
                } },
            )
        }
    }
}
