package de.be10.carbcam.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * A labelled row with a switch-like indicator that calls back on click.
 */
@Composable
private fun ToggleRow(label: String, detail: String, checked: Boolean, onToggle: () -> Unit) {
    // The whole row is the tap target and shows no ripple. It only reports the tap, so the caller
    // must flip checked for the indicator to change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text all leftover width, which keeps the indicator pinned to the
        // right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = CarbCamColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = CarbCamColors.textMuted, fontSize = 11.sp)
        }
        // Simple on/off switch indicator
        Box(
            modifier = Modifier
                .size(36.dp, 22.dp)
                .background(
                    if (checked) CarbCamColors.accentBright else CarbCamColors.surfaceDim,
                    shape = RoundedCornerShape(11.dp)
                )
                .border(1.dp, if (checked) CarbCamColors.accentBright else CarbCamColors.border, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Padding comes after size, so the knob paints 14dp inside an 18dp slot, leaving a 2dp
            // margin within the 22dp-high track. Its own align overrides the track's TopStart
            // alignment.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .padding(2.dp)
                    .background(
                        if (checked) CarbCamColors.background else CarbCamColors.textMuted,
                        RoundedCornerShape(9.dp)
                    )
                    .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
            )
        }
    }
}
