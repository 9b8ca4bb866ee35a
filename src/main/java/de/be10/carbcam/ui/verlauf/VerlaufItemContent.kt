/*
 * Renders the history list's empty state inside a lazy list item: a muted no-meals line, a
 * centered hint and a tappable help link, centered in the available width. Reading settings.value
 * during composition subscribes the content to that State, so the optional hosting block appears
 * or disappears as the settings change. Both links build their address from the current I18n
 * language and hand it to the system as an ACTION_VIEW intent, using the context captured from the
 * composition.
 */
package de.be10.carbcam.ui.verlauf

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Leer-Zustand des Verlaufs: Hinweis + Hilfe-&-Guides-Link.
 *
 * Plus: bei aktivierter, aber nicht konfigurierter Nightscout-Anbindung
 * optionaler Block "Noch kein Nightscout?" mit Link zum Hosting.
 */
@Composable
fun LazyItemScope.VerlaufItemContent(settings: State<CarbCamSettings>) {
    // Nightscout-Hinweis nur wenn NS-Anbindung an, aber nicht konfiguriert.
    val s = settings.value
    // The hint needs both conditions: with useNightscout true and isNsConfigured() false it shows,
    // while a connection that is switched off or already configured skips the block.
    val showNightscoutHint = s != null && s.useNightscout && !s.isNsConfigured()

    // Captured here because LocalContext can only be read during composition, not inside the click
    // lambdas that later start the activities.
    val ctx = LocalContext.current
    // The full-width box lets the column center horizontally, and the 40 dp vertical padding keeps
    // the message clear of neighbouring list content.
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(I18n.noMeals, color = CarbCamColors.textMuted, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                I18n.emptyHistoryHint,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = CarbCamColors.textVeryDim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // Hilfe-&-Guides-Link unter dem Empty-Hint.
            Spacer(Modifier.height(10.dp))
            // The language goes into the path, so with I18n.lang equal to de the page requested is
            // /de/help.html.
            val helpUrl = "https://help-site.example/${I18n.lang}/help.html"
            Row(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // The remembered interaction source with a null indication gives the row
                        // no ripple on tap. runCatching discards any exception from startActivity,
                        // for instance when no app handles the view intent, so the tap then does
                        // nothing instead of crashing.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
                        }
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The emoji and arrow are separate Text calls, so the 4 dp spacedBy gap separates
                // each of the three pieces.
                Text("📖", fontSize = 14.sp)
                Text(
                    I18n.helpAndGuides,
                    color = CarbCamColors.accentBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("→", color = CarbCamColors.accentBlue, fontSize = 13.sp)
            }
            // The spacer sits inside this branch, so hiding the block leaves no extra gap below
            // the help link.
            if (showNightscoutHint) {
                Spacer(Modifier.height(18.dp))
                // Like the help link, the path uses I18n.lang as read during this composition.
                val hostUrl = "https://ns-hosting.example/${I18n.lang}/"
                Text(
                    I18n.noNightscoutYet,
                    color = CarbCamColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    I18n.hostHere,
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Same guarded launch as the help link. Because padding follows
                            // clickable, the 8 dp around the text is also tappable.
                            runCatching {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(hostUrl)),
                                )
                            }
                        }
                        .padding(8.dp),
                    color = CarbCamColors.accentCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
