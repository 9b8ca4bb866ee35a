package de.be10.carbcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * The logo is tappable only when onLogoClick is given. The Log button is always shown.
 */
@Composable
private fun CarbCamTopBar(
    versionName: String,
    unitsLabel: String,
    onLogClick: () -> Unit,
    onLogoClick: (() -> Unit)? = null,
) {
    // Debug builds carry a "-debug" suffix that is not shown in the bar.
    val displayVersion = versionName.removeSuffix("-debug")

    // Background comes before statusBarsPadding so the surface colour also fills the area behind
    // the status bar, while the content sits below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(CarbCamColors.surface)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val logoSize = Modifier.size(32.dp)
        // Clipping before clickable keeps the ripple and touch feedback inside the circle. With no
        // handler, the logo gets no click behaviour at all, so it is not focusable and shows no
        // ripple.
        val logoModifier = if (onLogoClick != null) logoSize.clip(CircleShape).clickable(onClick = onLogoClick) else logoSize
        CarbCamLogo(logoModifier)
        Spacer(Modifier.width(10.dp))
        Text(
            text = "CarbCam",
            color = CarbCamColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.width(8.dp))
        // The weight takes up all leftover width, which pushes the units badge and the Log button
        // to the right edge even though the row is arranged from the start.
        Text(
            text = "v$displayVersion",
            color = CarbCamColors.textMuted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
        )
        // The background and border use the same 6dp shape so their corners line up, and padding
        // comes last so it only insets the label.
        Box(
            Modifier
                .background(CarbCamColors.surfaceDim, RoundedCornerShape(6.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Text(
                text = unitsLabel,
                color = CarbCamColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.width(6.dp))
        // On-screen Log button.
        IconButton(onClick = onLogClick) {
            Icon(
                imageVector = Icons.Filled.List,
                contentDescription = "Open debug log",
                tint = CarbCamColors.textPrimary,
            )
        }

    }
}
