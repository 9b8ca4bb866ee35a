package de.be10.carbcam.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.UsageType
import de.be10.carbcam.shared.util.SharedUsageEvent
import de.be10.carbcam.ui.theme.CarbCamColors

@Composable
private fun CompactActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    accent: Color = CarbCamColors.accentGreen,
) {
    // Passing indication = null turns off the press ripple, so a tap gives no visual feedback
    // beyond the spinner shown while loading.
    val interaction = remember { MutableInteractionSource() }
    // Clicks are off while loading as well as when disabled, so repeated taps during a pending
    // action never call onClick twice.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled && !loading,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label in the same 40dp box, so the button keeps its size while
        // loading.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
        } else {
            Text(
                text,
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

@Composable
private fun UsageHistoryRow(event: SharedUsageEvent) {
    val dt = formatUsageTimestamp(event.timestampMs)
    val typeLabel = UsageType.fromWire(event.type).label
    // The match is exact and case-sensitive, so any other provider string falls back to
    // textSecondary.
    val kiColor = when (event.provider) {
        "Gemini" -> CarbCamColors.accentCyan
        "ChatGPT" -> CarbCamColors.accentGreen
        "Claude" -> CarbCamColors.accentPurple
        else -> CarbCamColors.textSecondary
    }

    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weights sum to 3.7, so the timestamp takes 1.4/3.7, about 38% of the row. Monospace
        // keeps the digits lined up from row to row.
        Text(dt, color = CarbCamColors.textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1.4f), fontFamily = FontFamily.Monospace)
        Text(event.provider, color = kiColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(0.9f))
        Text(typeLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(0.8f))
        Text(
            if (event.byok) "BYOK" else "Server",
            color = if (event.byok) CarbCamColors.accentGreen else CarbCamColors.textDim,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.6f),
        )
    }
}
