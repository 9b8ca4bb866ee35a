/*
 * Renders the Nightscout API version picker: a label, two equal-width chips for "v1" and "v3",
 * then a muted hint. Each chip decides on its own whether it is selected, by comparing the
 * normalized stored version from the settings snapshot with its own code. Tapping a chip sends
 * that code to the view model. The section keeps no state of its own, so which chip is highlighted
 * depends only on settings.nsApiVersion when it is composed.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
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
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

internal class NightscoutApiVersionSection(
    private val settings: CarbCamSettings,
    private val vm: SettingsViewModel
) {
    @Composable
    internal fun ColumnScope.Content() {
        SubLabel(text = I18n.nsApiVersion)
        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chip codes must match what normalizeVersion returns; otherwise neither chip
            // would show as selected.
            versionChip("v1", I18n.nsApiV1)
            versionChip("v3", I18n.nsApiV3)
        }

        Spacer(Modifier.height(6.dp))
        Text(
            text = I18n.nsApiVersionHint,
            color = CarbCamColors.textMuted,
            fontSize = 11.sp
        )
    }

    @Composable
    private fun RowScope.versionChip(
        value: String,
        label: String
    ) {
        // The comparison uses the normalized stored value, not the raw string, so a chip is
        // selected only when that result equals its code exactly.
        val selected = SharedNsApi.normalizeVersion(settings.nsApiVersion) == value
        // Modifier order matters here: weight(1f) splits the row evenly after the 8 dp gap, and
        // the background and border come before the padding, so the 9 dp vertical padding sits
        // inside the rounded fill and the click area covers the whole chip.
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .background(
                    color = if (selected) CarbCamColors.accentBright else CarbCamColors.surface,
                    shape = RoundedCornerShape(16.dp)
                )
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Because indication is null there is no ripple, so the only sign of a tap is
                    // the colour swap once the settings carry the new value.
                    vm.setNsApiVersion(value)
                }
                .padding(vertical = 9.dp),
            color = if (selected) CarbCamColors.background else CarbCamColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
