/*
 * Shows a setup form for a server connection: either a hosted subdomain with an optional port, or
 * a full self-hosted URL, plus an API secret. Each edit stays in local remembered state, so
 * nothing reaches the caller until the save button succeeds. Pressing save resolves the effective
 * URL from the form values and runs a connection test on a coroutine. Only a successful test calls
 * onSave; a failure shows a mapped error message below the button. The skip link calls onSkip and
 * drops every edit.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.shared.util.SharedSettingsLogic
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.CarbCamAnalytics
import de.be10.carbcam.util.I18n

import kotlinx.coroutines.launch

/**
 * The caller owns persistence: onSave receives the resolved, trimmed values in the order useTenBe,
 * subdomain, port, URL, secret, and this screen never writes settings itself.
 */
@Composable
fun NightscoutSetupScreen(
    currentSettings: CarbCamSettings,
    onSave: (useTenBe: Boolean, subdomain: String, port: String, nsUrl: String, apiSecret: String) -> Unit,
    onSkip: () -> Unit,
) {
    // Local state — only saved on success
    var useTenBe by remember { mutableStateOf(currentSettings.useTenBe) }
    // Both hosting modes keep their values while the other mode is shown, so switching the toggle
    // back and forth loses no input.
    var subdomain by remember { mutableStateOf(currentSettings.subdomain) }
    var subdomainPort by remember { mutableStateOf(currentSettings.subdomainPort) }
    var nsUrl by remember { mutableStateOf(currentSettings.nsUrl) }
    var apiSecret by remember { mutableStateOf(currentSettings.apiSecret) }
    // Set while a test runs; it switches the button label and disables the button, so a second
    // press cannot start a parallel test.
    var testing by remember { mutableStateOf(false) }
    // Null hides the error line; it is reset to null at the start of every save press.
    var testError by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves composition, so a test still running then
    // never reaches onSave.
    val testScope = rememberCoroutineScope()
    val context = LocalContext.current
    // The application object is needed to reach app.container and its repository for the
    // connection test.
    val app = context.applicationContext as CarbCamApp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CarbCamColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header — title + Überspringen link
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(I18n.nightscout, color = CarbCamColors.accentBright, fontSize = 18.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f))
                // No ripple is drawn; onSkip is called directly, and none of the local edits are
                // passed on.
                Text(I18n.onboardingSkip, color = CarbCamColors.textMuted, fontSize = 13.sp,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onSkip,
                    ).padding(8.dp))
            }
            Spacer(Modifier.height(8.dp))

            // Scrollbares Setup-Formular
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(I18n.nsSetupIntro, color = CarbCamColors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))

                // Nightscout Toggle
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(I18n.nsUse10beHosting, color = CarbCamColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The toggle only changes which fields are shown; the button later uses
                    // useTenBe to pick which values form the test URL.
                    CarbCamToggle(useTenBe) { useTenBe = it }
                }
                Spacer(Modifier.height(10.dp))

                if (useTenBe) {
                    Text(I18n.subdomainLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Typing into this field may also set the port field, but only when the split
                    // returns a non-empty port, so a port typed earlier in the port field is not
                    // cleared.
                    CarbCamTextField(
                        value = subdomain,
                        onValueChange = { raw ->
                            val (sub, port) = SharedSettingsLogic.splitTenbeSubdomainAndPort(raw)
                            subdomain = sub
                            // Only overwrite port if the user actually typed one
                            if (port.isNotEmpty()) subdomainPort = port
                        },
                        placeholder = "max",
                        leadingText = "https://",
                        trailingText = ".ns.hosting.example",
                    )
                    Spacer(Modifier.height(4.dp))
                    // Rebuilt on every recomposition from trimmed values; the preview arrow
                    // appears only once the subdomain is not blank.
                    val urlPreview = SharedSettingsLogic.buildTenbeUrl(subdomain.trim(), subdomainPort.trim())
                    Text(
                        if (subdomain.isNotBlank()) "→ $urlPreview" else I18n.nsSubdomainExample,
                        color = if (subdomain.isNotBlank()) CarbCamColors.accentCyan else CarbCamColors.textVeryDim,
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    )
                    // Offers a one-tap switch when the subdomain input is judged to be a foreign
                    // domain rather than a hosted subdomain.
                    if (SharedSettingsLogic.looksLikeForeignDomainForTenbe(subdomain)) {
                        Spacer(Modifier.height(8.dp))
                        Text(I18n.nsForeignDomainWarn, color = CarbCamColors.accentRed, fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        // This sets nsUrl first and then turns useTenBe off, so the self-hosted
                        // field appears already filled with the converted input.
                        CarbCamSecondaryButton(I18n.nsSwitchToSelfHosted, onClick = {
                            // Carry the typed foreign URL over to the self-hosted URL field
                            nsUrl = SharedSettingsLogic.foreignInputToSelfHostedUrl(subdomain)
                            useTenBe = false
                        })
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(I18n.nsSetupPortLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Non-digits are dropped on every edit, e.g. pasting "8o80" stores "880".
                    CarbCamTextField(
                        value = subdomainPort,
                        onValueChange = { raw -> subdomainPort = raw.filter { it.isDigit() } },
                        placeholder = "",
                        keyboardType = KeyboardType.Number,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(I18n.nsSetupPortHint,
                        color = CarbCamColors.textVeryDim, fontSize = 11.sp)
                } else {
                    Text(I18n.nsUrlLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // If sanitizing leaves an empty string, the raw text is kept so the typed
                    // characters do not vanish from the field.
                    CarbCamTextField(
                        value = nsUrl,
                        onValueChange = { raw ->
                            // Sanitize the entered URL; keep the raw input if nothing is left
                            val cleaned = SharedSettingsLogic.sanitizeFullNsUrl(raw)
                            nsUrl = cleaned.ifEmpty { raw }
                        },
                        placeholder = "https://nightscout.example.de",
                    )
                }
                Spacer(Modifier.height(12.dp))

                // API Secret
                Text(I18n.nsApiSecretLabel, color = CarbCamColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The secret is trimmed only when the button is pressed, not while typing.
                CarbCamPasswordField(apiSecret, { apiSecret = it })

                Spacer(Modifier.height(16.dp))
                // This hint ends the scrollable part; the save button below stays outside the
                // scroll so it is always visible.
                Text(I18n.noNightscoutHint, color = CarbCamColors.textVeryDim, fontSize = 11.sp)
            }

            Spacer(Modifier.height(12.dp))

            // Test & Save Button
            val canTest = apiSecret.isNotBlank() && (
                (useTenBe && subdomain.isNotBlank()) || (!useTenBe && (nsUrl.startsWith("http://") || nsUrl.startsWith("https://")))
            )
            CarbCamPrimaryButton(
                text = if (testing) SharedI18n.nsTesting else I18n.saveShort,
                onClick = {
                    testError = null
                    testing = true
                    // Resolve the effective URL inline (use local form values, not persisted settings)
                    val split = SharedSettingsLogic.splitTenbeSubdomainAndPort(subdomain)
                    val resolvedSubdomain = split.subdomain
                    // If the subdomain input contained a port, prefer that; else use the port field
                    val resolvedPort = split.port.ifEmpty { subdomainPort.trim().filter { it.isDigit() } }
                    val resolvedNsUrl = nsUrl.trim()
                    val effectiveApiSecret = apiSecret.trim()
                    val effectiveUrl = if (useTenBe) SharedSettingsLogic.buildTenbeUrl(resolvedSubdomain, resolvedPort)
                                       else resolvedNsUrl
                    testScope.launch {
                        // The test uses the locally resolved URL and secret, not the stored
                        // settings, so unsaved edits are what get checked.
                        val result = app.container.nightscoutRepository.testConnection(effectiveUrl, effectiveApiSecret)
                        // Cleared before the branch so that both success and failure re-enable the
                        // button.
                        testing = false
                        if (result.isSuccess) {
                            // Test succeeded — NOW save via callback with the user's entered values
                            CarbCamAnalytics.logNightscoutConfigured()
                            // The values passed here are the resolved ones used in the test, so
                            // what is saved matches what was just checked.
                            onSave(
                                useTenBe, resolvedSubdomain, resolvedPort,
                                resolvedNsUrl, effectiveApiSecret,
                            )
                        } else {
                            // The exception message may be null when there is no exception or it
                            // has no message; nsFriendlyMessage receives it as is.
                            testError = SharedServerError.nsFriendlyMessage(result.exceptionOrNull()?.message)
                        }
                    }
                },
                enabled = canTest && !testing,
            )
            // The error stays visible until the next press clears it; editing fields does not
            // clear it.
            testError?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = CarbCamColors.accentRed, fontSize = 13.sp)
            }
        }
    }
}
