package de.be10.carbcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

// Status banner: a coloured message row with an optional dismiss button.
@Composable
private fun StatusBanner(
    message: String,
    level: String,
    url: String,
    dismissable: Boolean,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Any level other than "err" or "warn", including an empty one, gets the info styling. Alpha
    // 0x20 (about 13% opacity) gives a light tint of each accent.
    val (bg, fg, icon) = when (level) {
        "err" -> Triple(Color(0x20F87171), CarbCamColors.accentRed, "\u26A0")
        "warn" -> Triple(Color(0x20F59E0B), CarbCamColors.accentAmber, "\u26A1")
        else -> Triple(Color(0x2000BCD4), CarbCamColors.accentCyan, "\u2139")
    }
    // indication = null turns off the ripple when the banner is tapped.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(remember { MutableInteractionSource() }, indication = null) { onOpenUrl(url) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        // The weight lets long messages wrap inside the remaining width, keeping the dismiss icon
        // at the end.
        Column(Modifier.weight(1f)) {
            Text(message, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
            Text(I18n.tapForDetails, color = CarbCamColors.textMuted, fontSize = 11.sp)
        }
        if (dismissable) {
            // Size, then clickable, then padding keeps the whole 48dp box tappable while the X
            // glyph draws in the 18dp left after 15dp on each side. This inner clickable takes the
            // tap, so dismissing does not also trigger onOpenUrl.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = I18n.close,
                tint = CarbCamColors.textMuted,
                modifier = Modifier
                    .size(48.dp)
                    .clickable(remember { MutableInteractionSource() }, indication = null) { onDismiss() }
                    .padding(15.dp),
            )
        }
    }
}
