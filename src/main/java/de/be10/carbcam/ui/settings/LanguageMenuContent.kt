package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Body of the language dropdown menu. Each available language becomes a
 * row that closes the menu and forwards the selected language code to the VM.
 */
class LanguageMenuContent(
    private val vm: SettingsViewModel,
    private val settings: CarbCamSettings,
    private val langMenuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Rows follow availableLanguagesSorted order, and an empty list yields an empty menu. Each
        // click closes the menu before calling setLanguage, so the menu is already shut when the
        // language changes.
        I18n.availableLanguagesSorted.forEach { lang ->
            DropdownMenuItem(
                text = { LanguageOptionText(lang, settings) },
                onClick = {
                    langMenuOpen.value = false
                    vm.setLanguage(lang.code)
                },
            )
        }
    }
}
