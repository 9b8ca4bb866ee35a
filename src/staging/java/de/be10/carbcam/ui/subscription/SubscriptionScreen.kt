package de.be10.carbcam.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors
import java.util.Locale

@Composable
private fun SubSectionHeader(title: String) {
    // Locale.ROOT keeps the uppercasing the same on every device locale, so a Turkish locale does
    // not turn "i" into a dotted capital.
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = CarbCamColors.AccentGreen,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.5.sp
    )
}

@Composable
private fun StatusBadge(text: String, color: String) {
    // Unknown color names fall back to green
    val badgeColor = when (color) {
        "red" -> CarbCamColors.AccentRed
        "cyan" -> CarbCamColors.AccentCyan
        "amber" -> CarbCamColors.AccentAmber
        else -> CarbCamColors.AccentGreen
    }
    // Padding comes after background and border, so the 8dp/3dp space sits inside the tinted,
    // outlined badge. Both use the same 6dp shape so the border follows the fill's corners.
    Box(
        modifier = Modifier
            .background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .border(1.dp, badgeColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(
            text = text,
            color = badgeColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun BillingRow(label: String, value: String) {
    // SpaceBetween needs the full width to push the value to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = CarbCamColors.TextMuted,
            fontSize = 12.sp
        )
        Text(
            text = value,
            color = CarbCamColors.TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
