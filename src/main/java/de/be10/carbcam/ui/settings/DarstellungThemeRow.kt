/*
 * Renders a settings row that shows the current theme and lets the user choose another from a
 * dropdown. The stored theme key is read from CarbCamSettings and mapped to a label through a
 * fixed key-to-label list. A choice is written back through SettingsViewModel.setTheme, while
 * whether the menu is open is kept only as local composition state.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

// Theme-Auswahl Dunkel/Hell/System als Dropdown; unbekannter Wert zeigt Dunkel an.
@Composable
internal fun ColumnScope.ThemeRow(settings: CarbCamSettings, viewModel: SettingsViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SubLabel(I18n.themeLabel)
        // The weighted spacer takes all leftover width, pushing the theme chip to the right end of
        // the row.
        Spacer(Modifier.weight(1f))
        // Pairs of stored key and shown label; this order is the menu order, and the key is what
        // setTheme receives.
        val opts = listOf("dark" to I18n.themeDark, "light" to I18n.themeLight, "system" to I18n.themeSystem)
        // For example, "light" shows I18n.themeLight, while any unmatched key only changes the
        // label and leaves the stored setting as it is.
        val current = opts.firstOrNull { it.first == settings.theme }?.second ?: I18n.themeDark
        // Remembered so the open flag survives recomposition; it starts closed again whenever the
        // row re-enters composition.
        var themeMenuOpen by remember { mutableStateOf(false) }
        Box {
            // A null indication means tapping the chip shows no ripple and only opens the menu.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { themeMenuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text("$current ▾", color = CarbCamColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // Dismissing by tapping outside or pressing back closes the menu without calling
            // setTheme.
            DropdownMenu(themeMenuOpen, { themeMenuOpen = false }, containerColor = CarbCamColors.surface) {
                // Each item saves its key first, then closes the menu.
                opts.forEach { opt ->
                    DropdownMenuItem(
                        text = { Text(opt.second, color = CarbCamColors.textPrimary) },
                        onClick = { viewModel.setTheme(opt.first); themeMenuOpen = false },
                    )
                }
            }
        }
    }
}
