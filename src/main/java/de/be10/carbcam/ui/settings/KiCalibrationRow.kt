/*
 * Renders the calibration block inside a settings column: a bold percentage header, a hint chosen
 * by provider, and a slider. The slider reads settings.kiCalibration and sends every change
 * through the view model. It keeps no local state, so the shown value only moves once the settings
 * passed in reflect the view model's update.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * KI-Kalibrierungs-Slider mit Provider-spezifischem Hint.
 */
internal class KiCalibrationRow(
    private val settings: CarbCamSettings,
    private val model: SettingsViewModel,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Turns the stored fraction into a whole percent by truncation, so 0.85 gives 85.
        val calPct = (settings.kiCalibration * 100).toInt()
        val providerLower = settings.aiProvider.lowercase().trim()
        // The provider is lowercased and trimmed before matching, so " Gemini " counts as gemini;
        // auto and an empty provider also get the Gemini hint.
        val isGemini = providerLower == "gemini" || providerLower == "auto" || providerLower.isBlank()
        Text(
            text = "${I18n.carbCalibration}: $calPct%",
            color = CarbCamColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = if (isGemini) I18n.calibrationGeminiHint
                   else "${settings.aiProvider}: ${I18n.calibrationDefaultHint}",
            color = CarbCamColors.textMuted,
            fontSize = 11.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("50%", color = CarbCamColors.textMuted, fontSize = 10.sp)
            // With the range 0.5 to 1.0, nine inner steps give eleven stops spaced 0.05 apart,
            // which matches the 50% and 100% end labels.
            Slider(
                value = settings.kiCalibration,
                onValueChange = { model.setKiCalibration(it) },
                valueRange = 0.5f..1.0f,
                steps = 9,
                colors = SliderDefaults.colors(
                    thumbColor = CarbCamColors.accentBright,
                    activeTrackColor = CarbCamColors.accentBright,
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            )
            Text("100%", color = CarbCamColors.textMuted, fontSize = 10.sp)
        }
    }
}
