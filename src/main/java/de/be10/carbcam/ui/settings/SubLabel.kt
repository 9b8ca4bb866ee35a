package de.be10.carbcam.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.theme.CarbCamColors

/** Small muted label above (or at the start of) a settings control. */
@Composable
internal fun SubLabel(text: String) {
    Text(text, color = CarbCamColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}
