/*
 * Draws the settings tab as one scrolling column that shows either the list of pages or a single
 * open page with a back row. The open page is held as its enum name in saveable state, so it
 * survives recreation. Each change is reported through onSubPageChanged, and a BackHandler closes
 * the page. Each page branch builds one card from section composables of this package, passing the
 * settings snapshot and the SettingsViewModel. The reminder and data pages also register
 * activity-result launchers for notification and Health Connect permissions. NightscoutPage keeps
 * its own editable copies of the server fields, seeded from settings.
 */
package de.be10.carbcam.ui.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.viewmodel.compose.viewModel
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.ui.components.CarbCamCard
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel
import kotlinx.coroutines.launch

/** The settings pages, in the order of the main list. */
private enum class SettingsPage { NIGHTSCOUT, AI, DISPLAY, REMINDERS, DATA, HELP }

/**
 * The when is exhaustive, so a new enum entry fails to compile until it gets a title here.
 */
private fun SettingsPage.title(): String = when (this) {
    SettingsPage.NIGHTSCOUT -> I18n.nightscout
    SettingsPage.AI -> I18n.aiProvider
    SettingsPage.DISPLAY -> I18n.displayLabel
    SettingsPage.REMINDERS -> I18n.mealReminderTitle
    SettingsPage.DATA -> I18n.dataUpdate
    SettingsPage.HELP -> I18n.helpAndGuides
}

/**
 * The settings tab: a list of pages, each of which opens as a sub-page; [onSubPageChanged] tells
 * the root whether one is open, so back closes it first.
 */
@Composable
fun SettingsScreen(onNavigate: (String) -> Unit, onSubPageChanged: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as CarbCamApp
    // viewModel with the factory returns the same instance for this owner across recompositions,
    // and collectAsState recomposes the screen with each new settings snapshot.
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)
    val s = vm.settings.collectAsState().value
    // A name string is stored instead of the enum so rememberSaveable can save it without a custom
    // saver; null means the list is shown.
    val page = rememberSaveable { mutableStateOf<String?>(null) }
    // valueOf throws IllegalArgumentException for an unknown name; only names taken from entries
    // are ever stored here.
    val open = page.value?.let { SettingsPage.valueOf(it) }
    // Reruns whenever open changes, including the first composition, so the root also learns about
    // a page restored as open.
    LaunchedEffect(open) { onSubPageChanged(open != null) }
    // Enabled only while a page is open, so on the list a back press falls through to the root's
    // handlers.
    BackHandler(enabled = open != null) { page.value = null }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (open == null) {
            Text(I18n.settingsTitle, color = CarbCamColors.accentBright, fontSize = 22.sp, fontWeight = FontWeight.Black)
            CarbCamCard {
                // Rows follow the enum's declaration order. Tapping one stores its name, and the
                // next recomposition swaps the column to that page.
                SettingsPage.entries.forEach { p ->
                    Row(Modifier.fillMaxWidth().clickable { page.value = p.name }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(p.title(), modifier = Modifier.weight(1f), fontSize = 15.sp)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = CarbCamColors.textMuted)
                    }
                }
            }
            CarbCamCard {
                AboManageButton(onNavigate)
                AboHistoryButton(onNavigate)
            }
            // Ends the list branch so nothing below is drawn; past this point open is non-null,
            // which the title call and the when rely on.
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow and the system back press both clear page, returning to the list.
            IconButton(onClick = { page.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, I18n.close) }
            Text(open.title(), color = CarbCamColors.accentBright, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        when (open) {
            SettingsPage.NIGHTSCOUT -> NightscoutPage(vm)
            SettingsPage.AI -> CarbCamCard {
                // Two KiProviderCardContent calls share the card: this one receives the
                // subscription flow collected as state, and the next is built with a coroutine
                // scope and its Content is drawn.
                KiProviderCardContent(s, vm, app.container.subscriptionRepository.subscription.collectAsState())
                with(KiProviderCardContent(s, vm, rememberCoroutineScope())) { Content() }
                // Several sections return an object that is invoked with the card's ColumnScope
                // (this) or used through with(...), instead of being called as composables
                // directly.
                KiCalibrationRow(s, vm)(this)
                ProAnalyseToggleRow(s, vm)(this)
                KiProviderCacheRow(s, vm)(this)
                BgAnalysisContent(s, vm)
            }
            SettingsPage.DISPLAY -> CarbCamCard {
                DarstellungPageCardContent(s, vm)
                ThemeRow(s, vm)
                TabNavigationToggle(s, vm)
                ShowScanTipsToggle(s, vm)
                WhatsNewToggle(s, vm)
                ShowAiAnalysisInfoToggle(s, vm)
                LoopShareButtonsToggle(s, vm)
                SwapSaveBolusButtonsToggle(s, vm)
                DarstellungGroupScansContent(s, vm)
                MealOffsetContent(s, vm)
                with(DarstellungBgQualityContent(s, vm)) { invoke() }
                GoalsContent(s, vm)
            }
            SettingsPage.REMINDERS -> CarbCamCard {
                // This launcher discards its result; three rows share it and get no callback when
                // the user answers.
                val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
                // The bolus row stores nothing until the permission is granted; the grant switches it on.
                val bolusNotifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                    if (granted) vm.setBolusReminderEnabled(true)
                }
                MealReminderRow(s, vm, ctx, notifPerm)
                BolusReminderRow(s, vm, ctx, bolusNotifPerm)
                EngagementReminderRow(s, vm, ctx, notifPerm)
                MealtimeQuestionRow(s, vm, ctx, notifPerm)
                with(RestaurantReminderSection(ctx, vm, s)) { invoke() }
            }
            SettingsPage.DATA -> CarbCamCard {
                DatenUpdateAnalyticsContent(s, vm)
                DatenUpdateLocationSection(s, vm)
                DatenUpdateSaveToGalleryToggle(s, vm)
                val hc = app.container.healthConnectService
                // Health sync is switched on only if every permission in hc.permissions was
                // granted. A partial grant or a denial stores nothing, so the toggle stays off.
                val hcLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
                    if (granted.containsAll(hc.permissions)) vm.setHealthSync(true)
                }
                val hcScope = rememberCoroutineScope()
                // Turning the toggle on only starts the permission request in hcScope, and the
                // launcher's result decides the setting. Turning it off clears the setting at
                // once, with no request.
                SettingsToggleRow(I18n.healthSyncLabel, I18n.healthSyncHint, s.healthSyncEnabled) { on ->
                    if (on) hcScope.launch { requestHealthSyncPermission(hc, vm, hcLauncher) } else vm.setHealthSync(false)
                }
                ExportMealsCsvButton(ctx, rememberCoroutineScope())
                DatenUpdateCleanupSection(ctx)
                DatenUpdateColumnContent(ctx)
                CheckForUpdatesButton(ctx)
            }
            SettingsPage.HELP -> CarbCamCard {
                HilfePageLinks(s.lang, ctx)(this)
                with(LegalLinksContent(ctx)) { Content() }
                CarbCamOssLibraries(ctx)
            }
        }
    }
}

/** Nightscout: on/off, hosted or own server, address and secret or token, test, units and behaviour. */
@Composable
private fun ColumnScope.NightscoutPage(vm: SettingsViewModel) {
    // The page collects settings itself instead of taking the caller's snapshot; testState feeds
    // the connection test section.
    val s = vm.settings.collectAsState().value
    val testState = vm.testState.collectAsState().value
    // The edit buffers are seeded from settings once. Since remember has no key, later settings
    // emissions do not overwrite what is being typed. Each touched flag starts false, and port has
    // no flag.
    val subdomain = remember { mutableStateOf(s.subdomain) }
    val subdomainTouched = remember { mutableStateOf(false) }
    val port = remember { mutableStateOf(s.subdomainPort) }
    val nsUrl = remember { mutableStateOf(s.nsUrl) }
    val nsUrlTouched = remember { mutableStateOf(false) }
    val token = remember { mutableStateOf(s.nsAccessToken) }
    val tokenTouched = remember { mutableStateOf(false) }
    val secret = remember { mutableStateOf(s.apiSecret) }
    val secretTouched = remember { mutableStateOf(false) }
    CarbCamCard {
        with(NightscoutUseSection(s, vm)) { Content() }
        with(NightscoutTenBeSection(s, vm)) { Content() }
        with(NightscoutApiVersionSection(s, vm)) { Content() }
        // The V3 flag is derived from the stored API version and passed along with the buffers and
        // their touched flags. The trailing (this) invokes the built section in this card's
        // column.
        NightscoutColumnContent(
            s, vm, SharedNsApi.isV3(s.nsApiVersion), subdomain, subdomainTouched, port, nsUrl, nsUrlTouched,
            token, tokenTouched, secret, secretTouched,
        )(this)
        NightscoutTestContent(testState, vm, s)
    }
    CarbCamCard {
        // NightscoutCarbsSaveSetter(vm) serves as the toggle callback and receives the new on or
        // off value.
        SettingsToggleRow(I18n.nsSaveCarbsTitle, I18n.nsSaveCarbsSubtitle, s.saveCarbsToNightscout, NightscoutCarbsSaveSetter(vm))
        with(NightscoutCarbWarnContent(s, vm)) { Content() }
        with(NightscoutAapsSection(s, vm)) { invoke() }
    }
}
