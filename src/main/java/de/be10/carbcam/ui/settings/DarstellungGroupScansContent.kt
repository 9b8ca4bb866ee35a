/*
 * Renders the scan-grouping settings. The toggle reads groupScansEnabled from the settings
 * snapshot and reports each change to the view model, and a row of three time-window chips appears
 * only while grouping is on. Each chip compares its minutes with the stored window to choose its
 * look, and when tapped it sends its own minutes to the view model. The screen then shows whatever
 * new settings object it is given.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

// Schalter zum Gruppieren von Scans; ist er aktiv, lässt sich darunter das
// Zeitfenster (30, 60 oder 120 min) wählen.
@Composable
internal fun ColumnScope.DarstellungGroupScansContent(
    s: CarbCamSettings,
    vm: SettingsViewModel,
) {
    SettingsToggleRow(
        I18n.groupScansTitle,
        I18n.groupScansSubtitle,
        s.groupScansEnabled,
    ) { vm.setGroupScansEnabled(it) }
    // The window controls exist only while grouping is enabled. Switching grouping off removes
    // them from the screen but does not change the stored window.
    if (s.groupScansEnabled) {
        Spacer(Modifier.height(10.dp))
        Text(I18n.groupScansWindowLabel, color = CarbCamColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These choices are fixed. A stored window that is not in this list, such as 45,
            // highlights no chip.
            listOf(30, 60, 120).forEach { min ->
                val active = s.groupScansWindowMin == min
                // weight(1f) gives each chip an equal share of the row after spacing. Padding
                // comes after background and clickable, so the coloured and tappable area includes
                // it. indication = null removes the press ripple.
                Text(
                    text = "$min min",
                    color = if (active) CarbCamColors.background else CarbCamColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (active) CarbCamColors.accentBright else CarbCamColors.surfaceDim,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { vm.setGroupScansWindowMin(min) }
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
}
