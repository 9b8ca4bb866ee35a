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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import kotlinx.coroutines.launch

/**
 * Root composable of the app: navigation, back handling, update and status
 * checks, the toast host, the bottom navigation bar and the onboarding and
 * dialog flow.
 */
@Composable
fun CarbCamRoot() {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    val context = LocalContext.current
    val app = context.applicationContext as CarbCamApp

    val verlaufVm: VerlaufViewModel = viewModel(factory = VerlaufViewModel.factory)

    val runtimeVersionName: String = AppVersion.current

    // Settings stay null until the store first emits. Until then the onboarding, setup and
    // What's-New steps stay hidden, and the bar sits at the bottom.
    val settings = app.container.settingsStore.data.collectAsState(initial = null).value
    // Runs on every recomposition with loaded settings, keeping I18n in step with the stored
    // language and units.
    settings?.lang?.let { I18n.setLang(it) }
    settings?.nsUnits?.let { I18n.setBgUnits(it) }
    val unitsLabel = when (settings?.nsUnits) {
        "mmol" -> "mmol/L"
        "mg"   -> "mg/dL"
        else   -> "—"
    }

    var showLogSheet by remember { mutableStateOf(false) }
    // Null when the context is not a ComponentActivity. The exit back press then does nothing.
    val activity = context as? ComponentActivity
    val onNonTabRoute = currentRoute == "subscription" || currentRoute == "subscription-history" || currentRoute == "feedback"
    val tabHistory = remember { mutableStateListOf<String>() }
    // Set while a Settings sub-page is open; that page then handles back itself.
    var settingsHasSubPage by remember { mutableStateOf(false) }

    BackHandler(enabled = onNonTabRoute) {
        navController.popBackStack()
    }
    // The two handlers never overlap, because onNonTabRoute selects exactly one of them. While a
    // Settings sub-page is open on a tab route, neither is enabled.
    BackHandler(enabled = !onNonTabRoute && !settingsHasSubPage) {
        // Press back twice to leave the app.
        if (DoubleBackHelper.shouldExit()) activity?.finish()
        else app.container.toastBus.info(I18n.pressBackAgain)
    }

    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var forceUpdate by remember { mutableStateOf<UpdateRepository.ForceUpdateInfo?>(null) }

    // Min-Version-Check sofort, danach normaler Check verzögert.
    LaunchedEffect(Unit) {
        val repo = app.container.updateRepository
        val forced = repo.checkForceUpdate()
        // A non-null result keeps the update-required screen above everything else until its
        // dismiss callback clears it.
        forceUpdate = forced
        if (forced != null) {
            app.container.logRepository.warn(
                "Force-Update aktiv",
                "installed=${forced.installedVersion} min=${forced.minVersion}",
            )
        } else {
            // The normal update check runs only when no forced update applies, and only after a 3
            // s pause.
            delay(3000)
            val result = repo.checkForUpdate()
            if (result != null) {
                // Eine Version, die in den letzten 24h weggeklickt wurde, nicht erneut zeigen.
                val updPrefs = context.getSharedPreferences("carbcam_update", Context.MODE_PRIVATE)
                val dismissedVersion = updPrefs.getString("dismissed_version", "") ?: ""
                val dismissedAtMs = updPrefs.getLong("dismissed_at_ms", 0)
                // Whole hours since the last dismissal, truncated: 23.9 hours gives 23 and keeps
                // the banner hidden. With no stored time the start value 0 yields a very large
                // count, so the check passes.
                val dismissedAgoH = (System.currentTimeMillis() - dismissedAtMs) / (60L * 60L * 1000L)
                // The update is shown if it is a different version than the one dismissed, or if
                // at least 24 full hours have passed. A null version is compared as an empty
                // string.
                if (dismissedVersion != (result.version ?: "") || dismissedAgoH >= 24) {
                    update = result
                }
            }
            if (update != null) {
                app.container.logRepository.info("Update verfügbar", "${update?.version} (running $runtimeVersionName)")
            }
        }
    }

    // Status messages, polled while the app is resumed.
    var statusMsg by remember { mutableStateOf<StatusMessage?>(null) }
    val statusLang = settings?.lang ?: "de"
    val statusLifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("carbcam_status", Context.MODE_PRIVATE)
        delay(4_000L)
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below, so the status is fetched again on every resume.
        statusLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            statusMsg = app.container.updateRepository.fetchStatusMessage(statusLang, prefs)
        }
    }

    // Toasts from the ToastBus are shown as snackbars in one global host.
    val snackbarHostState = remember { SnackbarHostState() }
    val toastScope = rememberCoroutineScope()
    // One shared level for the snackbar colour. Only the most recent toast decides whether the
    // text is drawn in the error colour.
    var lastToastLevel by remember { mutableStateOf("info") }
    // VibratorManager exists from API 31 on.
    val vibrator: Vibrator? = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
    LaunchedEffect(Unit) {
        app.container.toastBus.events.collect { toast ->
            lastToastLevel = toast.level
            // VibrationEffect needs API 26, so older devices show error toasts without vibrating.
            if (toast.level == "error" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            // Launched in its own scope because showSnackbar suspends until the snackbar goes
            // away, which would stall collect. Dismissing the current snackbar first makes a new
            // toast replace the old one instead of queueing behind it.
            toastScope.launch {
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(toast.message)
            }
        }
    }
    // Widget-Tap → Tab-Navigation.
    LaunchedEffect(Unit) {
        app.container.openTabSignal.collect { tabRoute ->
            navController.navigate(tabRoute)
            // Widget navigation is recorded in tabHistory too, the same as a tab tap.
            tabHistory.add(tabRoute)
        }
    }

    // A null setting means the bar goes at the bottom.
    val tabBottom = settings == null || settings.tabBottom
    val lastTabTapMs = remember { mutableMapOf<String, Long>() }
    val coroutineScope = rememberCoroutineScope()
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
                    // A second tap on the active tab within 400 ms pops back to that tab's root
                    // while keeping the root itself. The time is stored on every tap, so three
                    // quick taps pop twice.
                    if (now - lastTap < 400) navController.popBackStack(route, false)
                } else {
                    tabHistory.add(route)
                    // popUpTo("settings") keeps settings as the stack base, so switching tabs does
                    // not grow the back stack.
                    navController.navigate(route) { popUpTo("settings") { inclusive = false } }
                }
            }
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
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                NavigationHost(
                    navController = navController,
                    verlaufVm = verlaufVm,
                    update = update,
                    context = context,
                    app = app,
                    statusMsg = statusMsg,
                    statusLang = statusLang,
                    tabHistory = tabHistory,
                    onSettingsSubPageChanged = { active: Boolean -> settingsHasSubPage = active },
                )
            }
        }
        val nearbyArgs by app.container.nearbySheetRequest.collectAsState()
        // The sheet is visible while a request is set. Closing it clears the request.
        if (nearbyArgs != null) {
            NearbyRecommendationsSheet(
                { app.container.nearbySheetRequest.value = null },
            )
        }
    }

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
        LanguagePickerOnboarding(
            settings.lang,
            { code: String ->
                toastScope.launch {
                    app.container.settingsStore.update { it.copy(lang = code, languagePicked = true) }
                }
            },
        )
    }
    if (settings?.languagePicked == true && settings.betaOk == false) {
        BetaDisclaimer {
            toastScope.launch { app.container.settingsStore.update { it.copy(betaOk = true) } }
        }
    }
    if (settings?.languagePicked == true && settings.betaOk && settings.onboardingDone == false) {
        OnboardingGuide { _, _ ->
            toastScope.launch { app.container.settingsStore.update { it.copy(onboardingDone = true) } }
        }
    }

    // ── NS-Setup ─────────────────────────────────────────────
    // An already configured API secret marks the setup as shown.
    val s = settings
    // Keyed on both values so it runs again when either changes. Once nsSetupShown is true the
    // update does not repeat.
    LaunchedEffect(s?.apiSecret, s?.nsSetupShown) {
        if (s != null && s.apiSecret.isNotBlank() && !s.nsSetupShown) {
            app.container.settingsStore.update { it.copy(nsSetupShown = true) }
        }
    }
    // The setup screen appears only after onboarding, and only while no API secret is stored.
    val showNsSetup = s != null && s.betaOk && s.onboardingDone
        && !s.nsSetupShown
        && s.apiSecret.isBlank()
    if (showNsSetup) {
        NightscoutSetupScreen(
            s,
            { _: Boolean, nsUrl: String, apiSecret: String, subdomain: String, nsUnits: String ->
                toastScope.launch {
                    // Saving also sets nsSetupShown, so the screen does not come back.
                    app.container.settingsStore.update {
                        it.copy(
                            nsUrl = nsUrl,
                            apiSecret = apiSecret,
                            subdomain = subdomain,
                            nsUnits = nsUnits,
                            nsSetupShown = true,
                        )
                    }
                }
            },
            {
                // Skipping also marks the setup as shown, with no connection data saved.
                toastScope.launch { app.container.settingsStore.update { it.copy(nsSetupShown = true) } }
            },
        )
    }

    // ── What's-New dialog ─────────────────────────────
    // On a fresh install the current version is only recorded; after an
    // update the dialog shows once unless dismissed for good.
    var showWhatsNew by remember { mutableStateOf(false) }
    // Waits until the language has been picked, so the dialog never competes with the language
    // picker.
    LaunchedEffect(s?.whatsNewSeenVersion, s?.languagePicked) {
        if (s == null || !s.languagePicked) return@LaunchedEffect
        val seen = s.whatsNewSeenVersion
        // An empty seen version means a fresh install: the current version is only recorded and no
        // dialog appears.
        if (seen.isEmpty()) {
            app.container.settingsStore.update { it.copy(whatsNewSeenVersion = runtimeVersionName) }
            return@LaunchedEffect
        }
        if (!s.whatsNewDismissedForever && seen != runtimeVersionName) {
            showWhatsNew = true
        }
    }
    if (showWhatsNew) {
        // OK, the close icon and tapping outside all record the running version. The dialog then
        // returns only after the next version change.
        val dismissWhatsNew: () -> Unit = {
            showWhatsNew = false
            toastScope.launch {
                app.container.settingsStore.update { it.copy(whatsNewSeenVersion = runtimeVersionName) }
            }
        }
        AlertDialog(
            onDismissRequest = dismissWhatsNew,
            confirmButton    = { CarbCamPrimaryButton(I18n.ok, dismissWhatsNew, Modifier.fillMaxWidth()) },
            dismissButton    = {
                TextButton(onClick = {
                    showWhatsNew = false
                    toastScope.launch {
                        app.container.settingsStore.update {
                            // This button also sets whatsNewDismissedForever, which suppresses the
                            // dialog for all later versions.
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
                Text(
                    I18n.whatsNewFullChangelog, modifier = Modifier.padding(top = 12.dp).clickable {
                        // Ignore a missing browser.
                        runCatching {
                            val url = "https://changelog-site.example/" + SharedI18n.websiteLang() + "/changelog.html"
                            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // NEW_TASK lets the intent start even when the context is not an
                            // Activity.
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
                // runCatching drops the exception thrown when no app can open the download URL.
                runCatching {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    context.startActivity(intent)
                }
            },
            { forceUpdate = null },
        )
    }
}
