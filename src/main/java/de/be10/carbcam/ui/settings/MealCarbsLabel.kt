/*
 * Formats a gram value as monospace text for a selection chip. Its only state is the stored
 * minimum-carbs setting, so the highlight follows that value.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors

// Chip-Beschriftung für einen Gramm-Auswahlknopf; markiert die gespeicherte Auswahl.
@Composable
internal fun MealCarbsLabel(
    value: Int,
    settings: CarbCamSettings,
) {
    // This is an exact integer match. With a stored minimum of 20, only the chip for 20 turns bold
    // and accent-coloured.
    val selected = value == settings.mealReminderMinCarbs
    Text(
        "$value g",
        color = if (selected) CarbCamColors.accentBright else CarbCamColors.textPrimary,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
    )
}
