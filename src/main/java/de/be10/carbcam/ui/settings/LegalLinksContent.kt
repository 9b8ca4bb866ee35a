/*
 * Renders the four legal-document rows (terms, privacy, imprint, disclaimer) inside a Column. Each
 * row pairs a localized title with a URL whose path segment is the current I18n language. Tapping
 * a row hands that URL to openUrl, which fires an ACTION_VIEW intent through the Context given to
 * the constructor. Thin divider lines separate the rows, with none after the last one.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Section: legal links (ToS, Privacy, Imprint, Disclaimer).
 */
internal class LegalLinksContent(private val legalCtx: Context) {
    @Composable
    fun ColumnScope.Content() {
        // The language value becomes a path segment of every URL, so a lang of "de" yields links
        // such as legal-site.example/de/terms.html.
        val imprintLang = I18n.lang
        val links = listOf(
            I18n.termsOfService to "https://legal-site.example/$imprintLang/terms.html",
            I18n.privacyPolicy to "https://legal-site.example/$imprintLang/privacy.html",
            I18n.imprint to "https://legal-site.example/$imprintLang/imprint.html",
            I18n.medicalDisclaimer to "https://legal-site.example/$imprintLang/disclaimer.html",
        )
        links.forEachIndexed { i, (title, url) ->
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable(interactionSource = interactionSource, indication = null) { openUrl(url) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, color = CarbCamColors.textSecondary, fontSize = 14.sp)
                Text("→", color = CarbCamColors.accentCyan, fontSize = 14.sp)
            }
            // Dividers go only between rows. With four links, lastIndex is 3, so dividers follow i
            // = 0, 1 and 2, giving three lines.
            if (i < links.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(CarbCamColors.border.copy(alpha = 0.3f)))
        }
    }

    private fun openUrl(url: String) {
        // runCatching swallows any exception from startActivity, such as no app being able to
        // handle the URL, so a failed tap does nothing instead of crashing.
        runCatching { legalCtx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
