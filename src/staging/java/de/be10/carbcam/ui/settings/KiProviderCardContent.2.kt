package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.components.CarbCamPasswordField
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * KI-Provider-Card: Key-Banner, BYOK-Input + Test-Button + Disable-Cache-Toggle.
 */
private class KiProviderCardContent(
    private val s: CarbCamSettings,
    private val vm: SettingsViewModel,
    private val kiScope: CoroutineScope
) {
    @Composable
    fun ColumnScope.Content() {
        val ctx = LocalContext.current
        // Provider-Katalog für den byokOnly-Lookup des aktiven Providers.
        val aiModelsConfig = remember {
            (ctx.applicationContext as CarbCamApp)
                .container.aiModelsRepository.current()
        }

        // API-Key-Banner — bei BYOK-only-Provider Pflicht-Modus: rote Schrift
        // nur solange der Schlüssel fehlt. Provider-gesteuert, nicht über 'useTenBe'.
        val activeProviderEntry = aiModelsConfig.providers.firstOrNull { it.key == s.aiProvider }
        // A provider missing from the catalog gives null here and counts as not byokOnly.
        val isByokOnly = activeProviderEntry?.byokOnly == true
        // Red is used only while a byokOnly provider has a blank key. Whitespace alone counts as
        // blank.
        val isFlagged = isByokOnly && s.aiApiKey.isBlank()
        val apiKeyLabel = if (isByokOnly) I18n.apiKeyLabelRequired else I18n.apiKeyLabelOptional
        // byokOnly is checked first and wins over useTenBe.
        val apiKeyHint = when {
            isByokOnly -> I18n.apiKeyHintByokOnly
            s.useTenBe -> I18n.apiKeyHintBYOK
            else -> I18n.apiKeyHintRequired
        }
        Text(
            apiKeyLabel,
            color = if (isFlagged) CarbCamColors.accentRed else CarbCamColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            apiKeyHint,
            color = if (isFlagged) CarbCamColors.accentRed else CarbCamColors.textMuted,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(6.dp))

        var localApiKey by remember { mutableStateOf(s.aiApiKey) }
        var userTouched by remember { mutableStateOf(false) }
        var byokState by remember { mutableStateOf("") }  // "" | "checking" | "valid" | "invalid" | "untestable"

        // Once the user has typed, later changes to s.aiApiKey no longer overwrite the field, so a
        // value arriving after a keystroke cannot replace what is being typed. Before any input,
        // the field follows the stored key.
        LaunchedEffect(s.aiApiKey) { if (!userTouched) localApiKey = s.aiApiKey }

        // Every edit clears byokState, so an earlier test result is never shown next to a changed
        // key.
        CarbCamPasswordField(
            value = localApiKey,
            onValueChange = {
                userTouched = true
                localApiKey = it
                byokState = ""
                vm.setAiApiKey(it)
            },
            placeholder = I18n.placeholderApiKey
        )

        // The test button and the cache toggle appear only for a non-blank key, so a blank key can
        // never be tested.
        if (localApiKey.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(CarbCamColors.surface, RoundedCornerShape(10.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(10.dp))
                        .clickable(enabled = byokState != "checking") {
                            // Setting "checking" before the launch disables the clickable at once,
                            // so repeated taps cannot start parallel tests.
                            byokState = "checking"
                            kiScope.launch {
                                // Reads localApiKey when the coroutine runs and stores whatever
                                // state string runByokTest returns.
                                byokState = runByokTest(ctx, s, localApiKey)
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        I18n.byokTestButton,
                        color = if (byokState == "checking") CarbCamColors.accentBright.copy(alpha = 0.6f) else CarbCamColors.accentBright,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(10.dp))
                // The empty state shows no status text.
                when (byokState) {
                    "valid"      -> Text(I18n.byokTestValid, color = CarbCamColors.accentGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    "invalid"    -> Text(I18n.byokTestInvalid, color = CarbCamColors.accentRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    "untestable" -> Text(I18n.byokTestUntestable, color = CarbCamColors.textMuted, fontSize = 12.sp)
                    "checking"   -> Text(I18n.byokTestChecking, color = CarbCamColors.textMuted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            // Cache-Bypass-Toggle direkt unter der BYOK-Prüfung.
            SettingsToggleRow(
                I18n.byokDisableCacheLabel,
                I18n.byokDisableCacheHint,
                s.disableCacheOnByok
            ) { vm.setDisableCacheOnByok(it) }
        }
    }
}
