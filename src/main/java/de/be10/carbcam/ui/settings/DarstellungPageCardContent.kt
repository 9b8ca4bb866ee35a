/*
 * Renders the language row of a settings card: a label, then a rounded chip that shows the current
 * language and opens a dropdown of the entries from I18n.available. The chip reads the selected
 * code from the passed CarbCamSettings. Picking an entry hands its code to
 * SettingsViewModel.setLanguage and closes the menu. The chip text changes only once the caller
 * recomposes with settings carrying the new lang.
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
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

import java.util.Locale

/**
 * Inhalt des Darstellung-Settings-Cards: Sprachwahl (Dropdown).
 */
@Composable
fun ColumnScope.DarstellungPageCardContent(
    settings: CarbCamSettings,
    model: SettingsViewModel,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SubLabel(I18n.languageLabel)
        // The weighted spacer takes all leftover width, which pushes the chip to the right edge of
        // the row.
        Spacer(Modifier.weight(1f))
        // Entries are pairs of code and display label; the code is compared with settings.lang and
        // passed to setLanguage.
        val available = I18n.available
        // The remembered flag survives recompositions but resets to closed if this content leaves
        // composition.
        var langMenuOpen by remember { mutableStateOf(false) }
        // Anzeigename der aktuellen Sprache, sonst der Sprachcode in Großbuchstaben
        val currentLabel = available.firstOrNull { it.first == settings.lang }?.second
            ?: settings.lang.uppercase(Locale.ROOT)
        // The Box wraps both the chip and the menu so that the DropdownMenu is positioned relative
        // to the chip.
        Box {
            // Passing null as indication shows no ripple on tap; a tap anywhere on the chip opens
            // the menu.
            Row(
                modifier = Modifier
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { langMenuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A down-pointing triangle after the label marks the chip as a dropdown.
                Text(
                    text = currentLabel + " \u25be",
                    color = CarbCamColors.accentBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The menu height is capped at 60% of the screen height, so an 800 dp screen gives 480
            // dp, and longer lists scroll inside the menu.
            val maxMenuHeight = (LocalConfiguration.current.screenHeightDp * 0.6f).dp
            DropdownMenu(
                expanded = langMenuOpen,
                onDismissRequest = { langMenuOpen = false },
                modifier = Modifier.heightIn(max = maxMenuHeight),
                containerColor = CarbCamColors.surface,
            ) {
                // Every entry calls setLanguage, even the language already selected, and then
                // closes the menu.
                available.forEach { (code, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            model.setLanguage(code)
                            langMenuOpen = false
                        },
                    )
                }
            }
        }
    }
}
