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
import androidx.compose.material.icons.filled.SystemUpdate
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
import de.be10.carbcam.shared.api.UpdateInfo
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

// Update banner: a tappable row that announces an available version
// and offers a button to dismiss it.
@Composable
private fun UpdateBanner(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Color(0x1500BCD4))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this row all width the close icon leaves, so the 48dp target never
        // shrinks. Taps are disabled when there is no url, and indication = null suppresses the
        // ripple.
        Row(
            modifier = Modifier.weight(1f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = info.url != null,
                ) {
                    // The let re-reads url because the enabled flag does not smart-cast it.
                    // onOpenUrl only ever receives a non-null value.
                    info.url?.let(onOpenUrl)
                }
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is decorative, so the texts beside it carry the meaning for screen
            // readers.
            Icon(Icons.Filled.SystemUpdate, contentDescription = null,
                tint = CarbCamColors.accentCyan, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    I18n.updateAvailableVersion(info.version ?: ""),
                    color = CarbCamColors.accentCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    I18n.tapForDownload,
                    color = CarbCamColors.textMuted,
                    fontSize = 11.sp,
                )
            }
        }
        // The 48dp size comes before clickable and padding, so the whole 48dp square takes taps
        // while the 15dp inset on each side draws the icon at 18dp (48 - 2×15), matching the
        // update icon.
        Icon(
            Icons.Filled.Close,
            contentDescription = I18n.closeBanner,
            tint = CarbCamColors.textMuted,
            modifier = Modifier
                .size(48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                )
                .padding(15.dp),
        )
    }
}
