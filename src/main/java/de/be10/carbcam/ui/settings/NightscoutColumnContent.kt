/*
 * Renders the server-connection part of a settings column. Depending on s.useTenBe, it shows
 * either a hosted subdomain field with a port field or a full self-hosted URL field, followed by a
 * tappable preview of s.effectiveUrl and a credential field chosen by isV3. All editable text
 * lives in MutableState pairs (value plus touched flag) owned by the caller. Each onValueChange
 * writes the value and sets its touched flag, while DebouncedTextPersist receives the same pair
 * and a commit callback into vm. A LaunchedEffect at the end waits, then tests the credential that
 * is currently typed against the URL that is currently in effect.
 */
package de.be10.carbcam.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.SharedSettingsLogic
import de.be10.carbcam.ui.components.CarbCamPasswordField
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.components.CarbCamTextField
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Reads settings only from s and writes through vm or the passed states, so every field value is
 * kept by the caller across recompositions of this content.
 */
internal class NightscoutColumnContent(
    private val s: CarbCamSettings,
    private val vm: SettingsViewModel,
    private val isV3: Boolean,
    private val subdomainLocal: MutableState<String>,
    private val subdomainTouched: MutableState<Boolean>,
    private val subdomainPortLocal: MutableState<String>,
    private val nsUrlLocal: MutableState<String>,
    private val nsUrlTouched: MutableState<Boolean>,
    private val tokenLocal: MutableState<String>,
    private val tokenTouched: MutableState<Boolean>,
    private val apiSecretLocal: MutableState<String>,
    private val apiSecretTouched: MutableState<Boolean>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function from inside a
     * column; each call re-reads s, so the hosted/self-hosted branch follows the current settings.
     */
    @Composable
    operator fun invoke(
        col: ColumnScope,
    ) {
        SubLabel(I18n.nsUrlAndApiKey)
        Spacer(Modifier.height(6.dp))

        if (s.useTenBe) {
            // The hosted subdomain is committed through vm::setSubdomain, while the port below is
            // pushed to vm directly on each edit.
            DebouncedTextPersist(
                value = subdomainLocal.value,
                touched = subdomainTouched.value,
                onCommit = vm::setSubdomain,
            )
            // The subdomain part of the split is always stored, but the port is only overwritten
            // when the split finds one, so typing a bare subdomain keeps a previously entered port
            // in both the local state and vm.
            CarbCamTextField(
                value = subdomainLocal.value,
                onValueChange = { input ->
                    subdomainTouched.value = true

                    val split = SharedSettingsLogic.splitTenbeSubdomainAndPort(input)
                    subdomainLocal.value = split.subdomain

                    if (split.port.isNotEmpty()) {
                        subdomainPortLocal.value = split.port
                        vm.setSubdomainPort(split.port)
                    }
                },
                placeholder = I18n.placeholderNsUsername,
                singleLine = true,
                leadingText = "https://",
                trailingText = ".ns.carbhost.example",
            )

            // Foreign-instance warning + switch-to-self-hosted button.
            val foreign = subdomainLocal.value
            // This is re-evaluated on every recomposition from the typed subdomain, so the warning
            // and button appear or vanish as the text changes.
            if (SharedSettingsLogic.looksLikeForeignDomainForTenbe(foreign)) {
                Spacer(Modifier.height(8.dp))
                Text(
                    I18n.nsForeignDomainWarn,
                    color = CarbCamColors.accentRed,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The URL field is filled and marked touched before vm.setUseTenBe(false), so the
                // self-hosted branch that takes over shows the converted address.
                CarbCamSecondaryButton(
                    text = I18n.nsSwitchToSelfHosted,
                    onClick = {
                        val full = SharedSettingsLogic.foreignInputToSelfHostedUrl(subdomainLocal.value)
                        nsUrlLocal.value = full
                        nsUrlTouched.value = true
                        vm.setNsUrl(full)
                        vm.setUseTenBe(false)
                    },
                )
            }

            Spacer(Modifier.height(8.dp))
            val ctx = LocalContext.current
            // Because this state is remembered inside the hosted branch, it is dropped when hosted
            // mode is turned off, and the dialog starts closed next time.
            var showPortInfo by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    I18n.nsSetupPortLabel,
                    color = CarbCamColors.textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // indication = null removes the ripple, and the tap only sets the flag that shows
                // the dialog below.
                Icon(
                    Icons.Filled.Info,
                    contentDescription = I18n.nsSetupPortLabel,
                    tint = CarbCamColors.accentCyan,
                    modifier =
                        Modifier
                            .size(18.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { showPortInfo = true },
                )
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.Filled.OpenInNew,
                    contentDescription = I18n.a11yServer,
                    tint = CarbCamColors.accentCyan,
                    modifier =
                        Modifier
                            .size(18.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Only "he" is remapped to "il"; any other language code is used
                                // as is, so "de" yields .../de/profile/server.html. runCatching
                                // swallows a failed launch, for example when no app can handle the
                                // intent.
                                val langPath = if (SharedI18n.lang == "he") "il" else SharedI18n.lang
                                val url = "https://ns.carbhost.example/$langPath/profile/server.html"
                                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            },
                )
                Spacer(Modifier.width(8.dp))
                Box(Modifier.width(80.dp)) {
                    // Non-digits are dropped and the result is cut to five characters, so "12a3456
                    // 7" becomes "12345". Empty input is stored and sent to vm as an empty string,
                    // and the number is not range-checked beyond its length.
                    CarbCamTextField(
                        value = subdomainPortLocal.value,
                        onValueChange = { input ->
                            val digitsOnly = input.filter { it.isDigit() }.take(5)
                            subdomainPortLocal.value = digitsOnly
                            vm.setSubdomainPort(digitsOnly)
                        },
                        placeholder = "",
                        singleLine = true,
                        keyboardType = KeyboardType.Number,
                    )
                }
            }
            if (showPortInfo) {
                // Both a dismiss and a tap on the OK text reset the same flag, which is the only
                // way the dialog closes.
                AlertDialog(
                    onDismissRequest = { showPortInfo = false },
                    title = { Text(I18n.nsSetupPortInfoTitle, color = Color.White, fontSize = 14.sp) },
                    text = {
                        Text(
                            I18n.nsSetupPortInfoBody,
                            color = CarbCamColors.textMuted,
                            fontSize = 12.sp,
                        )
                    },
                    confirmButton = { Text("OK", modifier = Modifier.clickable { showPortInfo = false }) },
                    containerColor = CarbCamColors.surface,
                )
            }
        } else {
            // Self-hosted branch: the full URL is committed through vm::setNsUrl rather than a
            // subdomain.
            DebouncedTextPersist(
                value = nsUrlLocal.value,
                touched = nsUrlTouched.value,
                onCommit = vm::setNsUrl,
            )
            // If sanitizing yields an empty string, the raw input is kept so the field does not
            // clear itself while the user is typing. Only local state is written here; persisting
            // is left to DebouncedTextPersist.
            CarbCamTextField(
                value = nsUrlLocal.value,
                onValueChange = { input ->
                    nsUrlTouched.value = true

                    var v = SharedSettingsLogic.sanitizeFullNsUrl(input)
                    if (v.isEmpty()) v = input

                    nsUrlLocal.value = v
                },
                placeholder = "https://nightscout.example.de",
            )
        }
        Spacer(Modifier.height(8.dp))

        // Clickable preview of the effective Nightscout URL — tap opens it in the browser.
        val ctx = LocalContext.current
        // The preview shows s.effectiveUrl, not the local field values, so it changes only once
        // the settings behind s change.
        Text(
            s.effectiveUrl,
            color = CarbCamColors.accentCyan,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // A malformed URL or a missing browser makes the launch fail quietly
                        // instead of crashing the settings screen.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.effectiveUrl)))
                        }
                    },
        )
        Spacer(Modifier.height(6.dp))

        // isV3 chooses between an access-token field and an API-secret field; the other
        // credential's state is left untouched.
        if (isV3) {
            Text(
                I18n.nsAccessToken,
                color = CarbCamColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            DebouncedTextPersist(
                value = tokenLocal.value,
                touched = tokenTouched.value,
                onCommit = { if (it.isNotBlank()) vm.setNsAccessToken(it) }, // never wipe stored token with blank
            )
            // The raw value is stored without trimming, and the touched flag is set so the persist
            // helper can tell user edits from the initial value.
            CarbCamPasswordField(
                value = tokenLocal.value,
                onValueChange = { newValue ->
                    tokenTouched.value = true

                    tokenLocal.value = newValue
                },
            )
            Spacer(Modifier.height(4.dp))
            Text(I18n.nsAccessTokenHint, color = CarbCamColors.textMuted, fontSize = 11.sp)
        } else {
            DebouncedTextPersist(
                value = apiSecretLocal.value,
                touched = apiSecretTouched.value,
                onCommit = { if (it.isNotBlank()) vm.setApiSecret(it) }, // never wipe stored secret with blank
            )
            // Same pattern as the token field: the raw value is stored locally and marked touched,
            // and storage happens only through the non-blank commit above.
            CarbCamPasswordField(
                value = apiSecretLocal.value,
                onValueChange = { newValue ->
                    apiSecretTouched.value = true

                    apiSecretLocal.value = newValue
                },
            )
        }
        // The credential comes from local state, so what is typed is tested before it is
        // persisted, and a blank value is tested as well.
        val credToTest = if (isV3) tokenLocal.value else apiSecretLocal.value
        // In hosted mode the effective hosted address is tested; otherwise the self-hosted URL field.
        val urlToTest = if (s.useTenBe) s.effectiveUrl else nsUrlLocal.value
        // Keyed on the credential, the URL to test and the API mode, so every change cancels
        // the pending run; the awaited delay therefore acts as a debounce and only the value left
        // after typing pauses gets tested. It also runs once on first composition.
        LaunchedEffect(credToTest, urlToTest, isV3) {
            // If this content leaves composition or a key changes during the wait, the coroutine
            // is cancelled and no test is started for the outdated values.
            SharedSettingsLogic.awaitCarbcamNightscoutCredentialDebounce()

            // Both arguments are the snapshot captured when this effect started, matching the keys
            // it was launched with.
            vm.testNightscoutCredential(
                baseUrl = urlToTest,
                credential = credToTest,
            )
        }
    }
}
