/*
 * Renders six tappable rows into a caller-supplied column. Each row pairs a localized label with a
 * help-page URL and opens that URL through an ACTION_VIEW intent when tapped. The language code is
 * spliced into every URL path, and the stored Context is what starts the activity. Calling the
 * instance with a ColumnScope emits the rows there, with a faint one-dp divider between
 * neighbours.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
 * Six outbound links to the help site in the given language,
 * separated by thin divider lines.
 */
internal class HilfePageLinks(private val lang: String, private val helpCtx: Context) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        // The list is rebuilt on every recomposition, and its order is the display order.
        val links = listOf(
            I18n.helpTour to "https://helpsite.example/$lang/tour.html",
            I18n.helpExplained to "https://helpsite.example/$lang/explained.html",
            I18n.helpFaq to "https://helpsite.example/$lang/faq.html",
            I18n.helpScreenshots to "https://helpsite.example/$lang/screenshots.html",
            I18n.helpAbout to "https://helpsite.example/$lang/about.html",
            I18n.whatsNewFullChangelog to "https://helpsite.example/$lang/changelog.html"
        )
        // Each entry is destructured into label and URL, and the index is kept only to decide
        // whether a divider follows.
        links.forEachIndexed { i, (label, url) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // A missing browser must not crash the settings screen
                        runCatching {
                            // runCatching catches any Throwable here, so a failed launch is
                            // dropped without any message to the user.
                            helpCtx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            )
                        }
                    }
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween pushes the label to the left edge and the arrow to the right.
                Text(label, color = CarbCamColors.textSecondary, fontSize = 14.sp)
                Text("→", color = CarbCamColors.accentBlue, fontSize = 14.sp)
            }
            // Dividers go only between rows: with six links, indices 0 to 4 get one and index 5
            // none, giving five lines.
            if (i < links.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(CarbCamColors.border.copy(alpha = 0.3f))
                )
            }
        }
        }
    }
}
