/*
 * Shows one threshold value v in monospace text, formatted by bgThresholdDisplay according to
 * isMmol.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * Threshold cell label, handling unit conversion and accent highlight.
 */
@Composable
fun BgThresholdText(
    v: Int,
    mgdl: Int,
    accent: Color,
    isMmol: Boolean,
) {
    val thresholdText = bgThresholdDisplay(isMmol, v)
    // The accent colour is used only when v equals mgdl exactly; the check compares the raw
    // integers, not the formatted text.
    Text(
        text = thresholdText,
        color = if (v == mgdl) accent else CarbCamColors.textPrimary,
        fontFamily = FontFamily.Monospace,
    )
}
