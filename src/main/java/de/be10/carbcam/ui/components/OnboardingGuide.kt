/*
 * A paged first-start guide driven by one page index over a list of title and body pairs.
 * Remembered local state holds the index and both choices; the choices are shown and changed only
 * on the last page. The primary button moves forward and, on the last page, hands both choices to
 * onDone. Back goes one page down, and Skip ends the guide with both choices off.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.settings.SettingsToggleRow
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * First-start guide after the beta notice: a few pages on what the app does, then the choice of
 * anonymous statistics and of saving the meal's place. [onDone] gets both choices; skipping keeps
 * both off.
 */
@Composable
fun OnboardingGuide(onDone: (analyticsConsent: Boolean, saveLocation: Boolean) -> Unit) {
    // The last page has an empty body, so only its title, the two toggles and the closing text
    // show.
    val pages = listOf(
        I18n.onboardingWelcome to I18n.onboardingWelcomeDesc,
        I18n.onboardingHowWorks to I18n.onboardingScanVerlaufTitle,
        I18n.onboardingNsTitle to I18n.onboardingNsDesc,
        I18n.onboardingSetupTitle to "",
    )
    var page by remember { mutableIntStateOf(0) }
    var analyticsConsent by remember { mutableStateOf(false) }
    var saveLocation by remember { mutableStateOf(false) }
    // last follows the list length, so adding a page moves the toggles and the final button text
    // to the new last page.
    val last = page == pages.lastIndex
    Column(
        Modifier.fillMaxSize().background(CarbCamColors.background).padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives the scrolling text area the space left after the button and the row
        // below, so these stay at the bottom even with long text.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(pages[page].first, color = CarbCamColors.accentBright, fontSize = 24.sp, fontWeight = FontWeight.Black)
            if (pages[page].second.isNotEmpty()) Text(pages[page].second, color = CarbCamColors.textPrimary, fontSize = 15.sp)
            if (last) {
                // The toggles only change local state; nothing is handed out until onDone is
                // called.
                SettingsToggleRow(I18n.analyticsConsentToggle, I18n.analyticsConsentBody, analyticsConsent) { analyticsConsent = it }
                SettingsToggleRow(I18n.locationEnabled, I18n.locationHint, saveLocation) { saveLocation = it }
                Text(I18n.onboardingEnd, color = CarbCamColors.accentGreen, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(12.dp))
        // On the last page the tap calls onDone instead of incrementing, so page never goes past
        // lastIndex.
        CarbCamPrimaryButton(
            text = if (last) I18n.onboardingGo else I18n.onboardingNext,
            onClick = { if (last) onDone(analyticsConsent, saveLocation) else page++ },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Back is disabled on the first page, and the check in onClick also keeps page from
            // going below 0.
            TextButton(onClick = { if (page > 0) page-- }, enabled = page > 0) { Text(I18n.onboardingBack) }
            // Skip is hidden on the last page, so once the toggles are shown the guide can end
            // only with their current values.
            if (!last) TextButton(onClick = { onDone(false, false) }) { Text(I18n.onboardingSkip) }
        }
    }
}

