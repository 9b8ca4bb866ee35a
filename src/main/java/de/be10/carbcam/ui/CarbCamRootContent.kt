/*
 * Draws the app's main area below the scaffold bars: an optional update banner, an optional status
 * banner, and then the navigation host, which fills the remaining height. Both banners are driven
 * by mutable state passed in from the caller. Closing a banner writes a marker to
 * SharedPreferences and sets its state to null, so it disappears on the next recomposition. The
 * three tab screens share one navigation lambda, which records the route being left in tabHistory
 * before switching tabs. Settings writes whether it is on a sub-page into settingsHasSubPage,
 * which the caller can read.
 */
package de.be10.carbcam.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.api.StatusMessage
import de.be10.carbcam.shared.api.UpdateInfo
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel

/**
 * Root-Composable-Inhalt innerhalb des Scaffolds.
 *
 * Inhalt:
 *  - UpdateBanner (Dismissal via SharedPreferences)
 *  - StatusBanner (einzelnes Statusbanner, Dismissal persistent)
 *  - NavHost mit Routen Scan/Verlauf/Stats/Feedback/Settings/Subscription
 */
@Composable
fun CarbCamRootContent(
    innerPadding: PaddingValues,
    navController: NavHostController,
    verlaufVm: VerlaufViewModel,
    updateState: MutableState<UpdateInfo?>,
    context: Context,
    app: CarbCamApp,
    statusMsgState: MutableState<StatusMessage?>,
    statusLang: String,
    tabHistory: SnapshotStateList<String>,
    settingsHasSubPage: MutableState<Boolean>,
) {
    // Rahmen: Update/Status-Banner oben, dann der NavHost (weight 1f)
    // für den Rest.
    Column(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ─── Update-Banner ──────────────────────────────────────────────
        // Dismissed-Version + Zeitstempel werden in SharedPreferences
        // gespeichert.
        val _ui = updateState.value
        // The banner shows only while updateState holds an UpdateInfo. Both callbacks store the
        // version (an empty string if it is null) together with the current time before clearing
        // the state, so closing and installing count as the same dismissal.
        if (_ui != null) {
            UpdateBanner(
                info = _ui,
                onDismiss = {
                    val prefs = context.getSharedPreferences("carbcam_update", 0)
                    prefs.edit()
                        .putString("dismissed_version", _ui.version ?: "")
                        .putLong("dismissed_at_ms", System.currentTimeMillis())
                        .apply()
                    updateState.value = null
                },
                onInstall = { apkUrl: String ->
                    // Banner schließen und Dismissal speichern.
                    val prefs = context.getSharedPreferences("carbcam_update", 0)
                    prefs.edit()
                        .putString("dismissed_version", _ui.version ?: "")
                        .putLong("dismissed_at_ms", System.currentTimeMillis())
                        .apply()
                    updateState.value = null
                    // Download über das BroadcastRepository; schlägt das
                    // fehl, wird die URL im Browser geöffnet.
                    val ok = app.container.broadcastRepository.installApk(
                        apkUrl,
                        "carbcam-${_ui.version ?: "update"}.apk",
                    )
                    if (ok) {
                        // When installApk returns true, only a toast is shown; a null version
                        // appears as an empty string in the message.
                        app.container.toastBus.info(I18n.updateDownloading(_ui.version ?: ""))
                    } else {
                        // If the download cannot be started, the APK URL is handed to any app that
                        // can view it. runCatching silently drops any failure, such as when no app
                        // can handle the URL. FLAG_ACTIVITY_NEW_TASK is set because the given
                        // Context may not be an Activity.
                        runCatching {
                            val viewIntent = Intent(
                                Intent.ACTION_VIEW,
                                android.net.Uri.parse(apkUrl),
                            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                            context.startActivity(viewIntent)
                        }
                    }
                },
            )
        }

        // ─── Status-Banner ──────────────────────────────────────────────
        // Wegklicken speichert die Status-ID in SharedPreferences.
        val _statusMsg = statusMsgState.value
        // Missing fields get fallbacks here: an empty message, level "info", and a status page URL
        // built from statusLang.
        if (_statusMsg != null) {
            StatusBanner(
                message = _statusMsg.message ?: "",
                level = _statusMsg.level ?: "info",
                url = _statusMsg.url
                    ?: "https://status-host.example/$statusLang/status.html#carbcam",
                dismissable = _statusMsg.dismissable,
                onDismiss = {
                    if (_statusMsg.id != null) {
                        // The dismissal is stored only when the message has an id. Without an id,
                        // the banner is just hidden for the current state and nothing is written.
                        val prefs = context.getSharedPreferences("carbcam_status", 0)
                        prefs.edit().putString("dismissed_status_id", _statusMsg.id).apply()
                    }
                    statusMsgState.value = null
                },
                onOpenUrl = { linkUrl ->
                    runCatching {
                        // The link is opened through ACTION_VIEW. runCatching ignores any failure
                        // to start the activity, so tapping the link can do nothing without
                        // showing an error.
                        val viewIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(linkUrl))
                        context.startActivity(viewIntent)
                    }
                },
            )
        }

            // weight(1f) gives the NavHost all the height the banners leave. Every transition is
            // set to None, so screen changes happen without animation. The start destination is
            // the Scan tab.
            NavHost(
                navController = navController,
                startDestination = CarbCamTab.Scan.route,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                // Navigation ohne Animationen.
                enterTransition  = { androidx.compose.animation.EnterTransition.None },
                exitTransition   = { androidx.compose.animation.ExitTransition.None },
                popEnterTransition = { androidx.compose.animation.EnterTransition.None },
                popExitTransition  = { androidx.compose.animation.ExitTransition.None },
            ) {
                // ScanScreenContent returns a composable lambda, which is called right away with
                // this (the animated scope) and the back stack entry.
                composable(CarbCamTab.Scan.route) {
                    ScanScreenContent(
                        navigateTab = { route ->
                            val currentRoute = navController.currentBackStackEntry?.destination?.route
                            if (currentRoute != null && currentRoute != route) {
                                // The route being left is recorded only when it exists and differs
                                // from the target, so tapping the current tab adds nothing. The
                                // list is capped at 20 entries: adding a 21st makes the size 21,
                                // and removeAt(0) drops the oldest entry to get back to 20.
                                tabHistory.add(currentRoute)
                                if (tabHistory.size > 20) tabHistory.removeAt(0)
                            }
                            navController.navigate(route) {
                                // Popping up to the start destination with saveState, and
                                // restoring with restoreState, lets each tab keep its own saved
                                // state without the back stack growing. launchSingleTop prevents
                                // stacking a second copy of a destination that is already on top.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        verlaufVm = verlaufVm,
                    )(this, it)
                }
                // Verlauf repeats the same navigation lambda as Scan and Stats. Any change to the
                // history cap or the navigate options must be made in all three places.
                composable(CarbCamTab.Verlauf.route) {
                    VerlaufRoute(
                        backStackEntry = it,
                        navigateTab = { route ->
                            val currentRoute = navController.currentBackStackEntry?.destination?.route
                            if (currentRoute != null && currentRoute != route) {
                                tabHistory.add(currentRoute)
                                if (tabHistory.size > 20) tabHistory.removeAt(0)
                            }
                            navController.navigate(route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        verlaufVm = verlaufVm,
                    )
                }
                // Stats uses the same tab-switching logic as the other two tabs, with the same
                // limit of 20 entries.
                composable(CarbCamTab.Stats.route) {
                    StatsRoute(
                        backStackEntry = it,
                        verlaufVm = verlaufVm,
                        navigateTab = { route ->
                            val currentRoute = navController.currentBackStackEntry?.destination?.route
                            if (currentRoute != null && currentRoute != route) {
                                tabHistory.add(currentRoute)
                                if (tabHistory.size > 20) tabHistory.removeAt(0)
                            }
                            navController.navigate(route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                    )
                }
                // "feedback" ist KEIN Tab; zurück geht's via popBackStack.
                composable("feedback") {
                    // Leaving this screen through navController does not go through the tab
                    // lambda, so "feedback" is never added to tabHistory.
                    FeedbackRoute(it, navController)
                }
                // Settings meldet `hasSubPage` nach oben (settingsHasSubPage).
                composable(CarbCamTab.Settings.route) {
                    // settingsHasSubPage is the same MutableState the caller owns, so writes from
                    // the settings screen reach the caller directly.
                    SettingsRoute(it, navController, settingsHasSubPage)
                }
                // "subscription" is not a CarbCamTab route. The screen navigates with the
                // controller it receives.
                composable("subscription") {
                    ManageSubscriptionRoute(it, navController)
                }
                // Abo-Verlauf: Unterseite von „subscription".
                composable("subscription-history") {
                    // This route is also reached only through navController, without a tab lambda,
                    // so it is never recorded in tabHistory.
                    SubscriptionHistoryRoute(it, navController)
                }
            }
    }
}
