/*
 * Renders one dwell option as a localized minutes label in a monospace font, styled by comparing
 * it with the saved dwell setting.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

// The currently selected dwell time is shown highlighted and bold.
@Composable
internal fun DwellSettingText(value: Int, s: CarbCamSettings) {
  // For example, with a saved dwell of 10, the option 10 gets the bright accent and bold weight,
  // while 5 or 15 stay plain.
  Text(
    text = I18n.restaurantReminderDwellMinutes(value),
    color = if (value == s.restaurantReminderDwellMin) CarbCamColors.accentBright else CarbCamColors.textPrimary,
    fontWeight = if (value == s.restaurantReminderDwellMin) FontWeight.Bold else FontWeight.Normal,
    fontFamily = FontFamily.Monospace,
  )
}
