/*
 * Builds the AI provider section of the settings screen in two parts: a ColumnScope extension that
 * picks the provider and an optional model, and a class whose Content renders the API key field
 * with a key test and a cache toggle. Both read the provider catalogue from the app container's
 * aiModelsRepository. They write the user's choices through SettingsViewModel properties and
 * setters, and they show values from the CarbCamSettings snapshot s. Remembered local state holds
 * the open menus, the custom-model mode and the typed text. The stored values "anthropic" and
 * "claude" are treated as the same provider when choosing labels and looking up models. The class
 * needs a CoroutineScope for the key test, and it keeps the test's result only while the field
 * still holds the key that was tested.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.api.SubscriptionInfo
import de.be10.carbcam.ui.components.CarbCamTextField
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import de.be10.carbcam.ui.components.CarbCamPasswordField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inhalt der KI-Provider-Karte: Provider-Auswahl und optionale Modell-Überschreibung.
 * Provider- und Modell-Listen kommen aus der AiModelsConfig des Repositories.
 */
@Composable
internal fun ColumnScope.KiProviderCardContent(
    s: CarbCamSettings,
    vm: SettingsViewModel,
    kiSub: State<SubscriptionInfo>,
) {
    Text(I18n.aiProviderIntroDetail, color = CarbCamColors.textMuted, fontSize = 11.sp)
    Spacer(Modifier.height(10.dp))
    // The remember has no keys, so the catalogue is read once and then reused on every
    // recomposition; a changed repository value shows up only after this composable leaves and
    // re-enters composition.
    val kiProviderCtx = androidx.compose.ui.platform.LocalContext.current
    val aiCfg = androidx.compose.runtime.remember {
        (kiProviderCtx.applicationContext as CarbCamApp).container.aiModelsRepository.current()
    }

    // Provider-Optionen: "auto" ist immer verfügbar (Server entscheidet).
    // Weitere Optionen kommen aus der AiModelsConfig.
    val providerOptions: List<Pair<String, String>> = buildList {
        // "auto" is added first, so it always heads the menu and is also the fallback label below.
        add("auto" to I18n.serverDecides)
        aiCfg.providers.forEach { p -> add(p.key to p.label) }
    }
    // The label is found by an exact key match first, then by the legacy mapping, and otherwise
    // falls back to the server option. For example, a stored "anthropic" shows the "claude"
    // entry's label, and an unknown key "foo" shows I18n.serverDecides while the stored value
    // stays unchanged.
    val currentProviderLabel = providerOptions
        .firstOrNull { it.first == s.aiProvider }?.second
        // Backward-Kompat: legacy "anthropic" entspricht "claude".
        ?: providerOptions.firstOrNull { it.first == "claude" && s.aiProvider == "anthropic" }?.second
        ?: I18n.serverDecides

    SubLabel(I18n.providerLabel)
    Spacer(Modifier.height(6.dp))
    // The Box wraps both the row and the DropdownMenu so that the menu opens anchored to the row;
    // the open flag is local UI state that is never written to settings.
    var providerMenuOpen by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // The whole row is the tap target, and indication = null means a tap shows no ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { providerMenuOpen = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = currentProviderLabel,
                color = CarbCamColors.accentBright,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text("▾", color = CarbCamColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(
            expanded = providerMenuOpen,
            onDismissRequest = { providerMenuOpen = false },
            containerColor = CarbCamColors.surface,
        ) {
            // The highlight uses the same legacy mapping as the label, so a stored "anthropic"
            // marks the "claude" entry as active.
            providerOptions.forEach { (k, lab) ->
                val active = s.aiProvider == k ||
                    (k == "claude" && s.aiProvider == "anthropic")
                // Picking any entry, even the current one, writes the provider and clears the
                // model.
                DropdownMenuItem(
                    text = {
                        Text(
                            lab,
                            color = if (active) CarbCamColors.accentBright else CarbCamColors.textPrimary,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                    onClick = {
                        providerMenuOpen = false
                        vm.aiProvider = k
                        // Beim Provider-Wechsel automatisch "auto" für den Model-Name.
                        vm.aiModel = ""
                    },
                )
            }
        }
    }

    Spacer(Modifier.height(12.dp))

    // Optionale Modell-Überschreibung; Liste aus der AiModelsConfig.
    if (s.aiProvider != "auto") {
        SubLabel(I18n.modelOptional)
        Spacer(Modifier.height(4.dp))
        Text(I18n.modelHint, color = CarbCamColors.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // The mapping runs the other way here: a stored "claude" is looked up in the catalogue as
        // "anthropic".
        val providerKey = if (s.aiProvider == "claude") "anthropic" else s.aiProvider
        val providerEntry = aiCfg.providerByKey(providerKey)
        // An unknown provider key gives an empty list. The effect below then clears the model, and
        // the label falls back to the custom option.
        val providerModels = providerEntry?.models ?: emptyList()
        // For example, with the list ["a","b"], a model "x" counts as custom, while "" or "a" does
        // not.
        val isCustom = s.aiModel.isNotBlank() && s.aiModel !in providerModels
        // Keyed on providerKey, this starts from isCustom once per provider, so the user's mode
        // choice survives later changes to s.aiModel and is worked out again only when the
        // provider changes.
        var customMode by androidx.compose.runtime.remember(providerKey) {
            androidx.compose.runtime.mutableStateOf(isCustom)
        }
        var modelMenuOpen by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val customOption = I18n.modelCustomOption

        // In list mode this replaces a model missing from the provider's list with its first entry,
        // or clears it when the list is empty. It runs on entering this section, on a provider change, on a
        // list change and on every switch of customMode. A custom value survives only while
        // customMode is true.
        androidx.compose.runtime.LaunchedEffect(providerKey, customMode, providerModels) {
            // Custom mode leaves the stored value alone, including a blank one.
            if (customMode) return@LaunchedEffect
            if (providerModels.isEmpty()) {
                // The blank check skips a needless write when the model is already empty.
                if (s.aiModel.isNotBlank()) vm.aiModel = ""
                return@LaunchedEffect
            }
            val defaultModel = providerModels.first()
            // For example, with the list ["m1","m2"], a model "old" or "" becomes "m1", while "m2"
            // stays as it is.
            if (s.aiModel !in providerModels) vm.aiModel = defaultModel
        }

        // Custom mode shows the custom option's text, not the typed value. A blank model shows the
        // first list entry, which the effect writes in list mode, or the custom option when the
        // list is empty.
        val currentModelLabel = when {
            customMode -> customOption
            s.aiModel.isBlank() -> if (providerModels.isNotEmpty()) providerModels.first() else customOption
            else -> s.aiModel
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { modelMenuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = currentModelLabel,
                    color = CarbCamColors.accentBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                Text("▾", color = CarbCamColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            DropdownMenu(
                expanded = modelMenuOpen,
                onDismissRequest = { modelMenuOpen = false },
                containerColor = CarbCamColors.surface,
            ) {
                // An entry is highlighted only outside custom mode, so a typed value that happens
                // to match a list entry is not marked as chosen.
                providerModels.forEach { m ->
                    val active = !customMode && s.aiModel == m
                    // Leaving custom mode re-runs the effect above, which finds m in the list and
                    // keeps it.
                    DropdownMenuItem(
                        text = {
                            Text(
                                m,
                                color = if (active) CarbCamColors.accentBright else CarbCamColors.textPrimary,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                            )
                        },
                        onClick = {
                            modelMenuOpen = false
                            customMode = false
                            vm.aiModel = m
                        },
                    )
                }
                // Choosing custom clears the model only when it currently equals a list entry, so
                // the text field starts empty instead of holding a list model; an already custom
                // value is kept for editing.
                DropdownMenuItem(
                    text = {
                        Text(
                            customOption,
                            color = if (customMode) CarbCamColors.accentBright else CarbCamColors.textPrimary,
                            fontWeight = if (customMode) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                    onClick = {
                        modelMenuOpen = false
                        customMode = true
                        if (providerModels.any { it == s.aiModel }) {
                            vm.aiModel = ""
                        }
                    },
                )
            }
        }
        // The remembered state inside this branch is forgotten whenever customMode turns false, so
        // re-entering custom mode starts again from s.aiModel with the touched flag cleared.
        if (customMode) {
            Spacer(Modifier.height(6.dp))
            // Lokaler Eingabezustand; externe Änderungen werden nur übernommen,
            // solange der Nutzer noch nicht getippt hat.
            val modelLocal = androidx.compose.runtime.remember(providerKey) {
                androidx.compose.runtime.mutableStateOf(s.aiModel)
            }
            // This flag is set by the first keystroke and stops the sync below; it is reset only
            // by a provider change or by leaving custom mode.
            val modelTouched = androidx.compose.runtime.remember(providerKey) {
                androidx.compose.runtime.mutableStateOf(false)
            }
            // Every new s.aiModel is copied into the field until the user types; after that,
            // outside changes are not shown.
            androidx.compose.runtime.LaunchedEffect(s.aiModel) {
                if (!modelTouched.value) modelLocal.value = s.aiModel
            }
            // The field shows the local text rather than s.aiModel, and it writes each keystroke
            // straight to vm.aiModel.
            CarbCamTextField(
                value = modelLocal.value,
                onValueChange = {
                    modelTouched.value = true
                    modelLocal.value = it
                    vm.aiModel = it
                },
                placeholder = I18n.placeholderAiModelExample,
                singleLine = true,
            )
        }
        Spacer(Modifier.height(12.dp))
    }

}

/**
 * KI-Provider-Card: Key-Banner, BYOK-Input + Test-Button + Disable-Cache-Toggle.
 */
internal class KiProviderCardContent(
    private val s: CarbCamSettings,
    private val vm: SettingsViewModel,
    private val kiScope: CoroutineScope
) {
    /**
     * Content is a member extension, so callers need both a ColumnScope receiver and this instance
     * in scope, for example with(card) { Content() } inside a Column.
     */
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
        // This needs an exact key match, so "auto", an unknown key or a provider missing from the
        // catalogue gives false.
        val isByokOnly = activeProviderEntry?.byokOnly == true
        // For example, a byokOnly provider with a blank key turns the label and hint red; typing
        // any non-blank key clears the red at once.
        val isFlagged = isByokOnly && s.aiApiKey.isBlank()
        val apiKeyLabel = if (isByokOnly) I18n.apiKeyLabelRequired else I18n.apiKeyLabelOptional
        // The byokOnly hint takes precedence over the useTenBe choice, and the required-key hint
        // shows only when neither applies.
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

        // The field is seeded once from s.aiApiKey; the LaunchedEffect below keeps it in sync
        // until the user types.
        var localApiKey by remember { mutableStateOf(s.aiApiKey) }
        var userTouched by remember { mutableStateOf(false) }
        // "" shows no result text; each of the other four values shows its own label next to the
        // button.
        var byokState by remember { mutableStateOf("") }  // "" | "checking" | "valid" | "invalid" | "untestable"

        // After the first keystroke, outside changes to s.aiApiKey are ignored for as long as this
        // composition lasts.
        LaunchedEffect(s.aiApiKey) { if (!userTouched) localApiKey = s.aiApiKey }

        // Any edit clears the earlier test result because it belonged to the old key, and each
        // keystroke is saved through setAiApiKey.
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

        // This test uses the local text, not s.aiApiKey, so the test button and cache toggle
        // appear as soon as the user types, without waiting for the saved value.
        if (localApiKey.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(CarbCamColors.surface, RoundedCornerShape(10.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(10.dp))
                        .clickable(enabled = byokState != "checking") {
                            // Setting "checking" before the launch disables the button and dims
                            // its text right away, so a second tap cannot start an overlapping
                            // test.
                            byokState = "checking"
                            // The key is captured at tap time so that the comparison below can
                            // tell whether the field changed while the test ran.
                            val testedKey = localApiKey
                            kiScope.launch {
                                // Tests the key present at the tap and stores the result only
                                // while the field still holds that key.
                                val result = runByokTest(ctx, s, testedKey)
                                // When the key changed meanwhile, byokState remains "" because
                                // onValueChange already reset it, so no result is shown for a key
                                // that was not tested.
                                if (localApiKey == testedKey) byokState = result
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
                // The when has no else branch, so "" or any other value shows nothing beside the
                // button.
                when (byokState) {
                    "valid"      -> Text(I18n.byokTestValid, color = CarbCamColors.accentGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    "invalid"    -> Text(I18n.byokTestInvalid, color = CarbCamColors.accentRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    "untestable" -> Text(I18n.byokTestUntestable, color = CarbCamColors.textMuted, fontSize = 12.sp)
                    "checking"   -> Text(I18n.byokTestChecking, color = CarbCamColors.textMuted, fontSize = 12.sp)
                }
            }
            // The toggle shows s.disableCacheOnByok and writes changes through
            // setDisableCacheOnByok; it is shown only while the field holds a non-blank key.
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
