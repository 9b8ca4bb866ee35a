package de.be10.carbcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.be10.carbcam.data.repository.UpdateRepository
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Full-screen notice that the installed version is below the required one. The store button and
 * the dismiss paths only call the callbacks passed in; this composable holds no state of its own.
 */
@Composable
private fun UpdateRequiredScreen(
    info: UpdateRepository.ForceUpdateInfo,
    onOpenStore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Vollbild-Dialog; der X-Button oben rechts ruft onDismiss auf.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The background makes the dialog opaque, so nothing of the screen behind it shows
        // through.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CarbCamColors.background),
        ) {
            // Modifier order matters: statusBarsPadding comes before the extra 8 dp, so the X
            // always sits below the status bar however tall that bar is.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Schließen",
                    tint = CarbCamColors.textSecondary,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Decorative icon, so contentDescription is null and screen readers skip it; the
                // title text below carries the meaning.
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    tint = CarbCamColors.accentBright,
                    modifier = Modifier.size(80.dp),
                )
                Spacer(Modifier.size(24.dp))
                Text(
                    I18n.updateRequiredTitle,
                    color = CarbCamColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.size(16.dp))
                Text(
                    I18n.updateRequiredBodyAndroid,
                    color = CarbCamColors.textSecondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                Spacer(Modifier.size(24.dp))

                // The label takes weight(1f), which pushes the version value to the right edge.
                // The two rows then line up in a column whatever the label lengths are.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        I18n.installedVersionLabel,
                        color = CarbCamColors.textMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Shown in red against the green minimum below to mark which value is too old.
                    Text(
                        info.installedVersion,
                        color = CarbCamColors.accentRed,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Spacer(Modifier.size(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        I18n.minRequiredVersionLabel,
                        color = CarbCamColors.textMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        info.minVersion,
                        color = CarbCamColors.accentGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                Spacer(Modifier.size(32.dp))
                // clickable comes before padding, so the 16 dp vertical padding is part of the tap
                // area. Swapping the two would leave only the text height clickable.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CarbCamColors.accentBright, RoundedCornerShape(12.dp))
                        .clickable(onClick = onOpenStore)
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fixed white rather than a theme colour, for contrast on the accentBright
                    // button.
                    Text(
                        I18n.openPlayStore,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
