/*
 * Draws one language-menu row label at 14sp from the option's label text.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors

/** Label inside a single language-menu row. */
@Composable
fun LanguageOptionText(
    lang: SharedI18n.LanguageOption,
    settings: CarbCamSettings,
) {
    // The same code match sets both colour and weight: the selected language is bold in the bright
    // accent, and the others are normal weight in the primary text colour.
    Text(
        lang.label,
        color = if (lang.code == settings.lang) CarbCamColors.accentBright else CarbCamColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = if (lang.code == settings.lang) FontWeight.Bold else FontWeight.Normal,
    )
}
