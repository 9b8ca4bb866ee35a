/*
 * Builds the app's root screen in Compose and wires app-wide services from the application
 * container into it. Settings arrive as a flow and stay null until the first value. That value
 * sets the global I18n language and units, chooses where the tab bar sits, and gates which
 * onboarding, NS-setup and what's-new overlay is shown, each of which writes its result back to
 * the settings store. Background effects check for a forced or optional update, fetch a status
 * message on each resume, turn toast-bus events into snackbars and react to tab requests from
 * outside the UI. The update and status values live in MutableState objects handed to
 * CarbCamRootContent, which can read and change them. The private and internal composables below
 * draw the top bar, the logo, the update and status banners, and the full-screen forced-update
 * dialog.
 */
package de.be10.carbcam.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.UpdateRepository
import de.be10.carbcam.shared.api.StatusMessage
import de.be10.carbcam.shared.api.UpdateInfo
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.components.BetaDisclaimer
import de.be10.carbcam.ui.components.CarbCamPrimaryButton
import de.be10.carbcam.ui.components.LanguagePickerOnboarding
import de.be10.carbcam.ui.components.NightscoutSetupScreen
import de.be10.carbcam.ui.components.OnboardingGuide
import de.be10.carbcam.ui.log.LogViewerSheet
import de.be10.carbcam.ui.scan.NearbyRecommendationsSheet
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Root composable of the app: navigation, back handling, update and status
 * checks, the toast host, the bottom navigation bar and the onboarding and
 * dialog flow.
 */
@Composable
fun CarbCamRoot() {
    // The back-stack entry is read as state, so each navigation recomposes this function with a
    // new currentRoute; the route is null until the NavHost has set its graph.
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    val context = LocalContext.current
    // The cast assumes the application object is CarbCamApp; every service below is reached
    // through its container.
    val app = context.applicationContext as CarbCamApp

    val verlaufVm: VerlaufViewModel = viewModel(factory = VerlaufViewModel.factory)

    // Read once per composition and used for the top bar, the update log line and the what's-new
    // version check.
    val runtimeVersionName: String = AppVersion.current

    // Starts as null and stays null until the store emits, so everything below must handle null
    // settings; for example, the tab bar defaults to the bottom.
    val settings = app.container.settingsStore.data.collectAsState(initial = null).value
    // Assigned during composition, before the children below read their I18n strings, so a
    // language change takes effect in the same recomposition.
    settings?.lang?.let { I18n.lang = it }
    settings?.nsUnits?.let { I18n.bgUnits = it }
    // Maps the stored unit code to the label on the top-bar chip. For example, "mmol" becomes
    // "mmol/L", and any other value, including null settings, shows the dash.
    val unitsLabel = when (settings?.nsUnits) {
        "mmol" -> "mmol/L"
        "mg"   -> "mg/dL"
        else   -> "—"
    }

    // Only the top bar's log button sets this to true; the log sheet's close callback sets it back
    // to false.
    var showLogSheet by remember { mutableStateOf(false) }
    val activity = context as? ComponentActivity
    // These three routes sit outside the tab bar, and back on them simply pops the stack instead
    // of using the double-back exit.
    val onNonTabRoute = currentRoute == "subscription" || currentRoute == "subscription-history" || currentRoute == "feedback"
    // Records the tabs reached by tab taps and by external tab requests; it is passed to
    // CarbCamRootContent, which reads it.
    val tabHistory = remember { mutableStateListOf<String>() }
    // Set while a Settings sub-page is open; that page then handles back itself.
    val settingsHasSubPageState = remember { mutableStateOf(false) }
    // The state object itself goes to CarbCamRootContent so the settings page can set it, while
    // this delegate reads it to switch off the root back handler.
    var settingsHasSubPage by settingsHasSubPageState

    // At most one of the two root handlers is enabled at a time, because one requires
    // onNonTabRoute and the other requires its negation.
    BackHandler(enabled = onNonTabRoute) {
        navController.popBackStack()
    }
    // This handler is also disabled while a settings sub-page is open, so that page's own back
    // handling wins.
    BackHandler(enabled = !onNonTabRoute && !settingsHasSubPage) {
        // Press back twice to leave the app.
        if (DoubleBackHelper.shouldExit()) activity?.finish()
        else app.container.toastBus.info(I18n.pressBackAgain)
    }

    // Kept as a MutableState object rather than only a delegate so CarbCamRootContent can show and
    // clear the optional-update banner.
    val updateState = remember { mutableStateOf<UpdateInfo?>(null) }
    var update by updateState
    // While non-null, UpdateRequiredScreen is shown at the end of this function; only its dismiss
    // callback clears it.
    var forceUpdate by remember { mutableStateOf<UpdateRepository.ForceUpdateInfo?>(null) }

    // Min-Version-Check sofort, danach normaler Check verzögert.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the checks run once each time this composable enters the composition,
        // not on every recomposition.
        val repo = app.container.updateRepository
        // The minimum-version check runs first without delay. If it returns a value, the optional
        // update check is skipped entirely.
        val forced = repo.checkForceUpdate()
        forceUpdate = forced
        if (forced != null) {
            app.container.logRepository.warn(
                "Force-Update aktiv",
                "installed=${forced.installedVersion} min=${forced.minVersion}",
            )
        } else {
            // The optional check waits three seconds after the forced check returns null.
            delay(3000)
            val result = repo.checkForUpdate()
            if (result != null) {
                // Eine Version, die in den letzten 24h weggeklickt wurde, nicht erneut zeigen.
                val updPrefs = context.getSharedPreferences("carbcam_update", Context.MODE_PRIVATE)
                val dismissedVersion = updPrefs.getString("dismissed_version", "") ?: ""
                val dismissedAtMs = updPrefs.getLong("dismissed_at_ms", 0)
                // Integer division rounds down to whole hours. For example, a version dismissed
                // 23.9 hours ago gives 23 and stays hidden, while the same version after 25 hours
                // gives 25 and is shown again.
                val dismissedAgoH = (System.currentTimeMillis() - dismissedAtMs) / (60L * 60L * 1000L)
                // A different version shows at once, whatever its dismiss time; the same version
                // shows again only after 24 full hours.
                if (dismissedVersion != (result.version ?: "") || dismissedAgoH >= 24) {
                    update = result
                }
            }
            // Reads the state back, so the log entry is written only when a result passed the
            // dismiss filter above.
            if (update != null) {
                app.container.logRepository.info("Update verfügbar", "${update?.version} (running $runtimeVersionName)")
            }
        }
    }

    // Status messages, polled while the app is resumed.
    val statusMsgState = remember { mutableStateOf<StatusMessage?>(null) }
    var statusMsg by statusMsgState
    // Falls back to "de" while settings are still null; the effect below restarts, with its
    // four-second delay, whenever this language changes.
    val statusLang = settings?.lang ?: "de"
    val statusLifecycleOwner = LocalLifecycleOwner.current
    // A change of statusLang cancels the running block, including its lifecycle loop, and starts a
    // new one that fetches in the new language.
    LaunchedEffect(statusLang) {
        val prefs = context.getSharedPreferences("carbcam_status", Context.MODE_PRIVATE)
        delay(4_000L)
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when the lifecycle falls below that state, so there is one fetch per resume rather than
        // a timed loop.
        statusLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            statusMsg = app.container.updateRepository.fetchStatusMessage(statusLang, prefs)
        }
    }

    // Toasts from the ToastBus are shown as snackbars in one global host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Snackbar display runs in this scope, because showSnackbar suspends until the snackbar goes
    // away and would otherwise hold up collection of the next toast.
    val toastScope = rememberCoroutineScope()
    // Holds one level for the whole host, so a visible snackbar takes the colour of the most
    // recent toast.
    var lastToastLevel by remember { mutableStateOf("info") }
    // VibratorManager exists from API 31 on.
    val vibrator: Vibrator? = remember {
        // Chosen once per composition through remember; it may be null if the service is missing,
        // and the call below then does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
    // Collects the toast-bus events for as long as this composable stays in the composition.
    LaunchedEffect(Unit) {
        app.container.toastBus.events.collect { toast ->
            lastToastLevel = toast.level
            // VibrationEffect needs API 26, so error toasts on older devices show without
            // vibration.
            if (toast.level == "error" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            // Dismissing the current snackbar first lets a new toast replace it at once instead of
            // waiting in the host's queue.
            toastScope.launch {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(toast.message)
            }
        }
    }
    // Widget-Tap → Tab-Navigation.
    LaunchedEffect(Unit) {
        // A tab sent on a cold start waits until the NavHost has set its graph.
        snapshotFlow { navBackStackEntry }.first { it != null }
        // Tabs requested from outside are pushed without the popUpTo used for tab taps, so each
        // request adds one entry on top of the current stack.
        app.container.openTabSignal.collect { tabRoute ->
            navController.navigate(tabRoute)
            tabHistory.add(tabRoute)
        }
    }

    // True when settings are null, so the bar starts at the bottom and moves to the top only once
    // the loaded settings say so.
    val tabBottom = settings == null || settings.tabBottom
    // Stores the last tap time for each route; it is remembered across recompositions but not
    // across configuration changes.
    val lastTabTapMs = remember { mutableMapOf<String, Long>() }
    val coroutineScope = rememberCoroutineScope()
    // Defined once and placed either in the top bar column or in the bottom bar, according to
    // tabBottom.
    val navBarContent: @Composable () -> Unit = {
        NavigationBar(
            modifier       = Modifier.drawBehind {
                drawLine(
                    color       = CarbCamColors.border,
                    start       = Offset(0f, 0f),
                    end         = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            },
            containerColor = CarbCamColors.background,
            contentColor   = CarbCamColors.textSecondary,
            tonalElevation = 0.dp,
        ) {
            // A second quick tap on the active tab returns to its root.
            val handleTabTap = { route: String ->
                val now = System.currentTimeMillis()
                val lastTap = lastTabTapMs[route] ?: 0L
                lastTabTapMs[route] = now
                if (route == currentRoute) {
                    // For example, taps at 1000 ms and 1300 ms are 300 ms apart, which is under
                    // 400, so the stack pops back to the tab's own entry and keeps it. The first
                    // tap compares against 0 and never pops.
                    if (now - lastTap < 400) navController.popBackStack(route, false)
                } else {
                    tabHistory.add(route)
                    // Popping up to settings, but not removing it, keeps settings as the base, so
                    // switching tabs does not let the stack keep growing.
                    navController.navigate(route) { popUpTo("settings") { inclusive = false } }
                }
            }
            // Also counts as selected while the route is null, so settings is highlighted before
            // the graph is ready.
            NavigationBarItem(
                selected = currentRoute == "settings" || currentRoute == null,
                onClick  = { handleTabTap("settings") },
                icon     = {},
                label    = { Text(I18n.navSettings, fontSize = 12.sp) },
            )
            NavigationBarItem(
                selected = currentRoute == "verlauf",
                onClick  = { handleTabTap("verlauf") },
                icon     = {},
                label    = { Text(I18n.navVerlauf, fontSize = 12.sp) },
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar         = {
                Column {
                    // The logo callback exists only when the subdomain equals dt0 or the NS URL
                    // contains dt0, ignoring case; it launches checkForUpdate in coroutineScope
                    // and does not keep the result.
                    CarbCamTopBar(
                        runtimeVersionName,
                        unitsLabel,
                        { showLogSheet = true },
                        settings?.let { s ->
                            if (s.subdomain.equals("dt0", true) || s.nsUrl.contains("dt0", true)) {
                                { coroutineScope.launch { app.container.updateRepository.checkForUpdate() } }
                            } else {
                                null
                            }
                        },
                    )
                    // When the bar sits at the top, it is drawn under the top bar inside the same
                    // Column.
                    if (!tabBottom) navBarContent()
                }
            },
            bottomBar      = {
                if (tabBottom) navBarContent()
            },
            snackbarHost   = {
                SnackbarHost(snackbarHostState) { data ->
                    Snackbar(
                        snackbarData   = data,
                        containerColor = CarbCamColors.surface,
                        contentColor   = if (lastToastLevel == "error") CarbCamColors.accentBright else CarbCamColors.textPrimary,
                    )
                }
            },
            containerColor = CarbCamColors.background,
        ) { padding ->
            CarbCamRootContent(
                innerPadding = padding,
                navController = navController,
                verlaufVm = verlaufVm,
                updateState = updateState,
                context = context,
                app = app,
                statusMsgState = statusMsgState,
                statusLang = statusLang,
                tabHistory = tabHistory,
                settingsHasSubPage = settingsHasSubPageState,
            )
        }
        // The sheet is drawn inside the Box after the Scaffold, so it lies above the screen
        // content; its close callback resets the request to null.
        val nearbyArgs by app.container.nearbySheetRequest.collectAsState()
        if (nearbyArgs != null) {
            NearbyRecommendationsSheet(
                { app.container.nearbySheetRequest.value = null },
            )
        }
    }

    // The third argument is true under the same dt0 condition that enables the logo click.
    if (showLogSheet) {
        LogViewerSheet(
            app.container.logRepository,
            { showLogSheet = false },
            settings != null && (settings.subdomain.equals("dt0", true) || settings.nsUrl.contains("dt0", true)),
        )
    }

    // ── Onboarding-Flow ──────────────────────────────────────────────
    // Sprach-Picker → Beta-Hinweis → Onboarding → NS-Setup.
    if (settings != null && !settings.languagePicked) {
        // Shown while settings exist and no language has been picked yet, which is the first step
        // of the onboarding chain.
        LanguagePickerOnboarding(
            settings.lang,
            { code: String ->
                toastScope.launch {
                    // The language and the picked flag are written in one update, so the next
                    // emission moves straight on to the beta notice.
                    app.container.settingsStore.update { it.copy(lang = code, languagePicked = true) }
                }
            },
        )
    }
    // Each step's condition requires the previous step's flag, so at most one of these three
    // overlays is visible at a time.
    if (settings?.languagePicked == true && settings.betaOk == false) {
        BetaDisclaimer {
            toastScope.launch { app.container.settingsStore.update { it.copy(betaOk = true) } }
        }
    }
    // finishOnboarding runs in toastScope, so it is cancelled if this composable leaves the
    // composition.
    if (settings?.languagePicked == true && settings.betaOk && settings.onboardingDone == false) {
        OnboardingGuide { analyticsConsent, saveLocation ->
            toastScope.launch { finishOnboarding(app, analyticsConsent, saveLocation) }
        }
    }

    // ── NS-Setup ─────────────────────────────────────────────
    // An already configured API secret marks the setup as shown.
    val s = settings
    // Re-runs whenever the API secret or the shown flag changes, and writes the flag only when it
    // is still false, so it cannot loop.
    LaunchedEffect(s?.apiSecret, s?.nsSetupShown) {
        if (s != null && s.apiSecret.isNotBlank() && !s.nsSetupShown) {
            app.container.settingsStore.update { it.copy(nsSetupShown = true) }
        }
    }
    // Needs onboarding to be finished, and is hidden as soon as a secret is present or the setup
    // was shown or skipped.
    val showNsSetup = s != null && s.betaOk && s.onboardingDone
        && !s.nsSetupShown
        && s.apiSecret.isBlank()
    if (showNsSetup) {
        NightscoutSetupScreen(
            s,
            { useTenBe: Boolean, subdomain: String, subdomainPort: String, nsUrl: String, apiSecret: String ->
                toastScope.launch { setupNightscout(app, useTenBe, subdomain, subdomainPort, nsUrl, apiSecret) }
            },
            {
                toastScope.launch { app.container.settingsStore.update { it.copy(nsSetupShown = true) } }
            },
        )
    }

    // ── What's-New dialog ─────────────────────────────
    // On a fresh install the current version is only recorded; after an
    // update the dialog shows once unless dismissed for good.
    var showWhatsNew by remember { mutableStateOf(false) }
    // Waits for the language pick, so the dialog never shows during the first onboarding step.
    LaunchedEffect(s?.whatsNewSeenVersion, s?.languagePicked) {
        if (s == null || !s.languagePicked) return@LaunchedEffect
        val seen = s.whatsNewSeenVersion
        // When no version has been stored yet, the running version is stored and nothing is shown;
        // storing it changes the key and re-runs this effect, which then finds the versions equal.
        if (seen.isEmpty()) {
            app.container.settingsStore.update { it.copy(whatsNewSeenVersion = runtimeVersionName) }
            return@LaunchedEffect
        }
        // For example, stored "1.4" and running "1.5" show the dialog once. Dismissing it stores
        // "1.5", and the re-run finds the versions equal. The effect only sets the flag to true;
        // only the dialog's callbacks set it to false.
        if (!s.whatsNewDismissedForever && seen != runtimeVersionName) {
            showWhatsNew = true
        }
    }
    if (showWhatsNew) {
        // Used for the outside tap, the confirm button and the ✕ icon, so all three record the
        // version and hide the dialog only until the next version.
        val dismissWhatsNew: () -> Unit = {
            showWhatsNew = false
            toastScope.launch {
                app.container.settingsStore.update { it.copy(whatsNewSeenVersion = runtimeVersionName) }
            }
        }
        // Of the dialog's actions, only the dismiss button also sets whatsNewDismissedForever,
        // which stops the dialog for all later versions.
        AlertDialog(
            onDismissRequest = dismissWhatsNew,
            confirmButton    = { CarbCamPrimaryButton(I18n.ok, dismissWhatsNew, Modifier.fillMaxWidth()) },
            dismissButton    = {
                TextButton(onClick = {
                    showWhatsNew = false
                    toastScope.launch {
                        app.container.settingsStore.update {
                            it.copy(whatsNewSeenVersion = runtimeVersionName, whatsNewDismissedForever = true)
                        }
                    }
                }) { Text(I18n.ok) }
            },
            title            = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
                Text(
                    I18n.whatsNewTitle,
                    color      = CarbCamColors.accentBright,
                    fontSize   = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier   = Modifier.weight(1f),
                )
                // Dismisses the dialog in the same way as the confirm button.
                IconButton(onClick = dismissWhatsNew) {
                    Text("✕")
                }
            } },
            text             = { Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    I18n.whatsNewBody,
                    color      = CarbCamColors.textPrimary,
                    fontSize   = 14.sp,
                    lineHeight = 20.sp,
                )
                // The link's language comes from SharedI18n.websiteLang().
                Text(
                    I18n.whatsNewFullChangelog, modifier = Modifier.padding(top = 12.dp).clickable {
                        // Ignore a missing browser.
                        runCatching {
                            // runCatching also swallows a URL parse or start failure, so a tap
                            // that cannot open anything just does nothing.
                            val url = "https://changelog-site.example/" + SharedI18n.websiteLang() + "/changelog.html"
                            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(viewIntent)
                        }
                    },
                    color      = CarbCamColors.accentBright,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            } },
            containerColor   = CarbCamColors.surface,
            titleContentColor = CarbCamColors.accentBright,
        )
    }

    // ── Force-Update-Screen — liegt über allem anderen ──────────────────────────
    forceUpdate?.let { info ->
        UpdateRequiredScreen(
            info,
            {
                // If no app can handle the download URL, the exception is caught and the screen
                // stays open.
                runCatching {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    context.startActivity(intent)
                }
            },
            { forceUpdate = null },
        )
    }
}

/**
 * Draws the top bar: a logo that may be clickable, the app name, the version, a unit chip and a
 * log button, all under the status bar inset. For example, "1.5.0-debug" is shown as "v1.5.0", and
 * a name without the suffix is left unchanged.
 */
@Composable
private fun CarbCamTopBar(
    versionName: String,
    unitsLabel: String,
    onLogClick: () -> Unit,
    onLogoClick: (() -> Unit)? = null,
) {
    // Debug builds carry a "-debug" suffix that is not shown in the bar.
    val displayVersion = versionName.removeSuffix("-debug")

    // statusBarsPadding is applied after the background, so the surface colour fills the area
    // behind the status bar while the content sits below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(CarbCamColors.surface)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val logoSize = Modifier.size(32.dp)
        // Clipping to a circle before clickable keeps the touch feedback round; without a
        // callback, the logo is only sized and takes no touches.
        val logoModifier = if (onLogoClick != null) logoSize.clip(CircleShape).clickable(onClick = onLogoClick) else logoSize
        CarbCamLogo(logoModifier)
        Spacer(Modifier.width(10.dp))
        Text(
            text = "CarbCam",
            color = CarbCamColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.width(8.dp))
        // The weight on the version text takes up the free width, which pushes the unit chip and
        // the log button to the right edge.
        Text(
            text = "v$displayVersion",
            color = CarbCamColors.textMuted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
        )
        Box(
            Modifier
                .background(CarbCamColors.surfaceDim, RoundedCornerShape(6.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Text(
                text = unitsLabel,
                color = CarbCamColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.width(6.dp))
        // On-screen Log button.
        IconButton(onClick = onLogClick) {
            Icon(
                imageVector = Icons.Filled.List,
                contentDescription = "Open debug log",
                tint = CarbCamColors.textPrimary,
            )
        }

    }
}

/**
 * Draws the logo on a Canvas from grid coordinates, with circles, bars, trapezoids and rounded
 * handles drawn in two colours.
 */
@Composable
private fun CarbCamLogo(modifier: Modifier = Modifier) {
    val cyan = Color(0xFF29ABE2)
    val dark = Color(0xFF1A1E25)
    Canvas(modifier = modifier) {
        // Drawing is laid out on a 512x512 grid and scaled to the canvas width.
        val s = size.width / 512f
        // Only the width sets the scale. For example, a 96 px wide canvas gives s = 0.1875 and a
        // circle radius of 45 px; a canvas that is not square would not be filled evenly.
        drawCircle(cyan, radius = 240f * s, center = Offset(256f * s, 256f * s))
        // This group is tilted 14 degrees one way and the group below 14 degrees the other way,
        // both about the same grid point (256, 360).
        withTransform({ rotate(-14f, pivot = Offset(256f * s, 360f * s)) }) {
            // The bars start 24 grid units apart, at x = 156, 180, 204 and 228; each is 14 units
            // wide, so the last one ends at 242.
            repeat(4) { index ->
                drawRoundRect(
                    dark,
                    topLeft = Offset((156f + index * 24f) * s, 120f * s),
                    size = Size(14f * s, 78f * s),
                    cornerRadius = CornerRadius(5f * s, 5f * s)
                )
            }
            // The trapezoid's top edge is at y 198, where the bars end (120 + 78), and its bottom
            // edge at y 230 is where the handle begins.
            drawPath(
                Path().apply {
                    moveTo(148f * s, 198f * s)
                    lineTo(256f * s, 198f * s)
                    lineTo(244f * s, 230f * s)
                    lineTo(160f * s, 230f * s)
                    close()
                },
                dark
            )
            drawRoundRect(
                dark,
                topLeft = Offset(184f * s, 230f * s),
                size = Size(42f * s, 170f * s),
                cornerRadius = CornerRadius(16f * s, 16f * s)
            )
        }
        withTransform({ rotate(14f, pivot = Offset(256f * s, 360f * s)) }) {
            // The oval's top edge is at y 106 and its bottom at 234, so it overlaps the trapezoid,
            // which starts at y 220.
            drawOval(dark, topLeft = Offset(266f * s, 106f * s), size = Size(100f * s, 128f * s))
            drawPath(
                Path().apply {
                    moveTo(286f * s, 220f * s)
                    lineTo(348f * s, 220f * s)
                    lineTo(340f * s, 250f * s)
                    lineTo(294f * s, 250f * s)
                    close()
                },
                dark
            )
            drawRoundRect(
                dark,
                topLeft = Offset(296f * s, 250f * s),
                size = Size(42f * s, 150f * s),
                cornerRadius = CornerRadius(16f * s, 16f * s)
            )
        }
    }
}

// Update banner: a tappable row that announces an available version
// and offers a button to dismiss it.
@Composable
internal fun UpdateBanner(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onInstall: (String) -> Unit,
) {
    // The close icon sits outside the weighted inner row, so tapping it does not trigger the
    // install click.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Color(0x1500BCD4))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // indication = null removes the ripple. The click is disabled when url is null, so the row
        // then ignores taps.
        Row(
            modifier = Modifier.weight(1f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = info.url != null,
                ) {
                    // The let re-reads url because the enabled flag does not smart-cast it.
                    // onInstall only ever receives a non-null value.
                    info.url?.let(onInstall)
                }
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.SystemUpdate, contentDescription = null,
                tint = CarbCamColors.accentCyan, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    I18n.updateAvailableVersion(info.version ?: ""),
                    color = CarbCamColors.accentCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    I18n.tapForDownload,
                    color = CarbCamColors.textMuted,
                    fontSize = 11.sp,
                )
            }
        }
        // A 48 dp touch area with 15 dp padding on each side leaves an 18 dp glyph, which matches
        // the update icon on the left.
        Icon(
            Icons.Filled.Close,
            contentDescription = I18n.closeBanner,
            tint = CarbCamColors.textMuted,
            modifier = Modifier
                .size(48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                )
                .padding(15.dp),
        )
    }
}

// Status banner: a coloured message row with an optional dismiss button.
@Composable
internal fun StatusBanner(
    message: String,
    level: String,
    url: String,
    dismissable: Boolean,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Any level other than "err" or "warn" falls through to the cyan info style.
    val (bg, fg, icon) = when (level) {
        "err" -> Triple(Color(0x20F87171), CarbCamColors.accentRed, "\u26A0")
        "warn" -> Triple(Color(0x20F59E0B), CarbCamColors.accentAmber, "\u26A1")
        else -> Triple(Color(0x2000BCD4), CarbCamColors.accentCyan, "\u2139")
    }
    // The whole row passes the url to onOpenUrl without checking it; what happens with it is up to
    // the caller.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(remember { MutableInteractionSource() }, indication = null) { onOpenUrl(url) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(message, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
            Text(I18n.tapForDetails, color = CarbCamColors.textMuted, fontSize = 11.sp)
        }
        // The icon's own clickable takes the tap, so tapping close calls onDismiss and not the
        // row's open handler.
        if (dismissable) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = I18n.close,
                tint = CarbCamColors.textMuted,
                modifier = Modifier
                    .size(48.dp)
                    .clickable(remember { MutableInteractionSource() }, indication = null) { onDismiss() }
                    .padding(15.dp),
            )
        }
    }
}

/**
 * Shows a full-screen dialog with the installed and minimum versions, a button that calls
 * onOpenStore and a close button. Back press and the close button both call onDismiss, while taps
 * outside do not.
 */
@Composable
private fun UpdateRequiredScreen(
    info: UpdateRepository.ForceUpdateInfo,
    onOpenStore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Vollbild-Dialog; der X-Button oben rechts ruft onDismiss auf.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth = false lets this Box fill the whole window instead of the
        // default dialog width.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CarbCamColors.background),
        ) {
            // Drawn before the Column, which also fills the whole size, so the Column comes later
            // in the Box and lies on top of the button's corner area.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Schließen",
                    tint = CarbCamColors.textSecondary,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    tint = CarbCamColors.accentBright,
                    modifier = Modifier.size(80.dp),
                )
                Spacer(Modifier.size(24.dp))
                Text(
                    I18n.updateRequiredTitle,
                    color = CarbCamColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.size(16.dp))
                Text(
                    I18n.updateRequiredBodyAndroid,
                    color = CarbCamColors.textSecondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                Spacer(Modifier.size(24.dp))

                // The weighted label pushes each version value to the right edge; the installed
                // version is drawn in red and the minimum version in green.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        I18n.installedVersionLabel,
                        color = CarbCamColors.textMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        info.installedVersion,
                        color = CarbCamColors.accentRed,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Spacer(Modifier.size(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        I18n.minRequiredVersionLabel,
                        color = CarbCamColors.textMuted,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        info.minVersion,
                        color = CarbCamColors.accentGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                Spacer(Modifier.size(32.dp))
                // The modifier order matters: the background is drawn under the whole Box, clicks
                // cover the padded area, and the padding then sets the button's height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CarbCamColors.accentBright, RoundedCornerShape(12.dp))
                        .clickable(onClick = onOpenStore)
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        I18n.openPlayStore,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
