/*
 * Builds the app's root screen. It collects settings from the app container and runs startup
 * effects: a one-time redirect to settings, checks for an app update and a forced update, and a
 * collector that turns toast bus messages into local status state. While no default track set is
 * chosen and more than one is available, it shows only the first-run picker and returns early, so
 * the later dialogs wait until a set is picked. After that it compares the last seen version to
 * show a what's-new dialog, and it shows a force-update dialog whose action installs or opens the
 * download.
 */
package de.be10.carbcam.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.be10.carbcam.BuildConfig
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.NearbySheetArgs
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.repository.UpdateRepository
import de.be10.carbcam.data.repository.UpdateResult
import de.be10.carbcam.shared.api.StatusMessage
import de.be10.carbcam.shared.api.UpdateInfo
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.launch

@Composable
fun CarbCamRoot() {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val context = LocalContext.current
    val app = context.applicationContext as CarbCamApp
    val toastScope = rememberCoroutineScope()
    // Settings start as null until the first emission. settingsLoaded tells "not yet read" apart
    // from real values, while currentSettings uses a default CarbCamSettings in the meantime.
    val loadedSettings by app.container.settingsRepository.settings
        .collectAsState(initial = null as CarbCamSettings?)
    val currentSettings = loadedSettings ?: CarbCamSettings()
    val settingsLoaded = loadedSettings != null

    // The effect below can restart when its keys change, but checkPaired is cleared on the first
    // loaded pass. So the redirect is decided only once, even if pairing happens later.
    var checkPaired by remember { mutableStateOf(true) }
    val isPaired = remember(currentSettings.serverUrl, currentSettings.communityPeerId) {
        currentSettings.serverUrl.isNotBlank() && currentSettings.communityPeerId.isNotBlank()
    }
    // Example: once settings are loaded with a serverUrl and a communityPeerId but a blank
    // defaultTrackSet, the app navigates to "settings" one time. If the install is unpaired at
    // that moment, it never redirects.
    LaunchedEffect(settingsLoaded, isPaired, currentSettings.defaultTrackSet) {
        if (!settingsLoaded) return@LaunchedEffect
        if (checkPaired) {
            checkPaired = false
            if (isPaired && currentSettings.defaultTrackSet.isBlank()) {
                navController.navigate("settings")
            }
        }
    }
    var showLogSheet by remember { mutableStateOf(false) }
    var settingsHasSubPage by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var forceUpdateInfo by remember { mutableStateOf<UpdateRepository.ForceUpdateInfo?>(null) }
    var statusMsg by remember { mutableStateOf<StatusMessage?>(null) }
    var lastToastLevel by remember { mutableStateOf("") }

    // Startup update check
    LaunchedEffect(currentSettings.githubRepo) {
        if (currentSettings.githubRepo.isBlank()) return@LaunchedEffect
        val repo = currentSettings.githubRepo
        val updateRepo = app.container.updateRepository
        // Only an UpdateAvailable result is acted on. A version the user skipped, or a recent
        // dismissal, leaves updateInfo null.
        when (val result = updateRepo.checkForUpdate(repo)) {
            is UpdateResult.UpdateAvailable -> {
                val skipped = updateRepo.isVersionSkipped(result.info.version)
                val dismissed = updateRepo.wasDismissedRecently()
                if (!skipped && !dismissed) updateInfo = result.info
            }
            else -> {}
        }
    }
    // Startup force-update check
    LaunchedEffect(currentSettings.serverUrl, currentSettings.authToken) {
        // This check needs both the server URL and the auth token, and it reruns when either one
        // changes.
        if (currentSettings.serverUrl.isBlank() || currentSettings.authToken.isBlank()) return@LaunchedEffect
        val fu = app.container.updateRepository.checkForceUpdate(
            app.container.apiClient, BuildConfig.VERSION_CODE
        )
        // A null result keeps any earlier forceUpdateInfo instead of clearing it.
        if (fu != null) forceUpdateInfo = fu
    }
    LaunchedEffect(Unit) {
        // The Unit key starts this once. Each message maps Success, Warning and Error to the
        // matching ToastType, and any other status to Info.
        toastScope.launch {
            app.container.toastBus.messages.collect { msg ->
                val t = when (msg.status) {
                    StatusMessage.Status.Success -> ToastType.Success
                    StatusMessage.Status.Warning -> ToastType.Warning
                    StatusMessage.Status.Error -> ToastType.Error
                    else -> ToastType.Info
                }
                // Deduplicate: skip toast if the same message was just shown
                if (msg != statusMsg || t.name != lastToastLevel) {
                    statusMsg = msg
                    lastToastLevel = t.name
                }
            }
        }
    }
    var nearbySheetArgs by remember { mutableStateOf(NearbySheetArgs()) }

    // These helpers let plain dialog callbacks run the suspending apply functions on toastScope.
    fun launchPicked(picked: String) = toastScope.launch { applyPicked(app, picked) }
    fun launchWithApp() = toastScope.launch { applyDefault(app) }
    fun launchConsent(analyticsConsent: Boolean, saveLocation: Boolean) =
        toastScope.launch { applyConsent(app, analyticsConsent, saveLocation) }
    fun launchServer(useTenBe: Boolean, sub: String, port: String, url: String, secret: String) =
        toastScope.launch { applyServer(app, useTenBe, sub, port, url, secret) }
    fun launchReset() = toastScope.launch { applyReset(app) }

    // ── First-run: show TrackSet picker dialog before onboarding ──
    if (currentSettings.defaultTrackSet.isBlank() && app.container.trackSetRepository.trackSets.value.size > 1) {
        FirstRunSetupDialog(
            trackSetRepo = app.container.trackSetRepository,
            showLog = showLogSheet,
            onShowLog = { showLogSheet = it },
            onTrackSetPicked = { launchPicked(it) },
            onWithApp = { launchWithApp() },
            onConsent = { a, s -> launchConsent(a, s) },
            onServer = { u, s, p, l, ss -> launchServer(u, s, p, l, ss) },
        )
        // The early return skips the what's-new logic and the force-update dialog below until a
        // default track set exists.
        return
    }

    val runtimeVersionName = BuildConfig.VERSION_NAME
    var showWhatsNew by remember { mutableStateOf(false) }
    // Example: a stored "1.2" with a runtime "1.3" sets showWhatsNew. An equal value changes
    // nothing, and the flag is cleared only by dismissing the dialog.
    LaunchedEffect(settingsLoaded, currentSettings.lastSeenVersion, runtimeVersionName) {
        if (!settingsLoaded) return@LaunchedEffect
        // Treat empty lastSeenVersion as "already seen" on first run — no welcome overlay
        if (currentSettings.lastSeenVersion.isEmpty()) {
            app.container.settingsRepository.setLastSeenVersion(runtimeVersionName)
        } else if (currentSettings.lastSeenVersion != runtimeVersionName) {
            showWhatsNew = true
        }
    }
    if (showWhatsNew) {
        // Dismissing hides the dialog at once and then saves the runtime version as seen, so it
        // does not show again.
        WhatsNewDialog(
            currentVersion = runtimeVersionName,
            previousVersion = currentSettings.lastSeenVersion,
            onDismiss = {
                showWhatsNew = false
                toastScope.launch { applyDismissWhatsNew(app, runtimeVersionName) }
            },
        )
    }

    // With no download URL, this opens the fixed download page. Otherwise it tries an in-app
    // install and falls back to opening the APK URL. runCatching drops any failure from
    // startActivity.
    fun openUpdateDownload(info: UpdateRepository.ForceUpdateInfo) {
        val apkInfo = info.downloadUrl
        if (apkInfo.isNullOrBlank()) {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/de/carbcam.html")).apply {
                    // The new-task flag lets the activity start even when the context is not an
                    // activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        } else {
            // Try in-app APK install first
            val filename = "carbcam-${info.latestVersion ?: "update"}.apk"
            // The filename uses the latest version, or "update" when that is null. For example, a
            // null version gives "carbcam-update.apk".
            val result = app.container.broadcastRepository.installApk(apkInfo, filename)
            if (result) {
                // The toast shows the latest version, or an empty string when it is null.
                app.container.toastBus.info(I18n.updateDownloading(info.latestVersion ?: ""))
            } else {
                // Fallback: open URL directly in browser for system installer
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkInfo)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
            }
        }
    }

    // The dialog is composed whenever forceUpdateInfo is set, and its update action passes that
    // same info to openUpdateDownload.
    forceUpdateInfo?.let { info ->
        ForceUpdateDialog(
            info = info,
            onUpdate = { openUpdateDownload(info) },
        )
    }

}
