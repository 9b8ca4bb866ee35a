/*
 * Hosts the whole Compose UI in one activity and forwards "open_tab" intent extras to the app
 * container's openTabSignal, both on cold start and when a running activity receives a new intent.
 * onResume stores the current time under "last_app_open_ms" in the preferences named by
 * MealReminderWorker.PREFS. The content picks dark or light from the collected settings and
 * matches the system bar icons to that choice. It also provides the bottom bar inset and the
 * language trigger as locals, then shows either the crash recovery screen or the normal root,
 * depending on the app's safe-mode flag.
 */
package de.be10.carbcam

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import de.be10.carbcam.data.repository.FeedbackRepository
import de.be10.carbcam.reminders.MealReminderWorker
import de.be10.carbcam.ui.CarbCamRoot
import de.be10.carbcam.ui.CrashRecoveryScreen
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.ui.theme.localNavBarBottomDp
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** I18n's language trigger; a static local, so a change of language composes all content again. */
private val localLang = staticCompositionLocalOf { "" }

class MainActivity : ComponentActivity() {

    /**
     * Records the last app-open time.
     * onResume = app is in foreground = also covers background → foreground transitions.
     */
    override fun onResume() {
        super.onResume()
        // runCatching swallows any failure, so a failed preference write cannot break resuming;
        // apply() writes in the background.
        runCatching {
            getSharedPreferences(MealReminderWorker.PREFS, MODE_PRIVATE)
                .edit()
                .putLong("last_app_open_ms", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Handles an "open_tab" extra while the activity is already running.
     * Just emits the tab signal.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without the extra are ignored.
        val tab = intent.getStringExtra("open_tab") ?: return
        val app = applicationContext as CarbCamApp
        // emit is a suspending call, so it runs in a coroutine on the main dispatcher rather than
        // directly in this callback.
        CoroutineScope(Dispatchers.Main).launch {
            app.container.openTabSignal.emit(tab)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Handle an "open_tab" extra on cold start.
        intent?.getStringExtra("open_tab")?.let { tab ->
            val app = applicationContext as CarbCamApp
            // The launch is dispatched to the main thread, so the emit starts only after the
            // current main-thread work, including this onCreate, has finished.
            CoroutineScope(Dispatchers.Main).launch {
                app.container.openTabSignal.emit(tab)
            }
        }
        // Called before super.onCreate so the window draws behind the system bars;
        // safeDrawingPadding below keeps the content clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            val app = applicationContext as CarbCamApp
            // The value stays null until the store emits, and null falls to the dark branch, so
            // the first frames are always dark.
            val settings by app.container.settingsStore.data.collectAsState(initial = null)
            val systemDark = isSystemInDarkTheme()
            // For example, theme "system" on a device in light mode gives false, while "light"
            // gives false regardless of the device setting.
            val darkTheme = when (settings?.theme) {
                "light" -> false
                "system" -> systemDark
                else -> true  // any other theme, and null, → dark
            }

            // Make status-bar and nav-bar icons match the theme: dark icons on light bg, light icons on dark bg.
            LaunchedEffect(darkTheme) {
                // Keyed on darkTheme, so this block runs once at start and again only when the
                // theme flips.
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars  = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }

            CarbCamTheme(darkTheme = darkTheme) {
                // Bottom inset of the system bars, provided to descendants via CompositionLocal.
                val navBarBottom = WindowInsets.systemBars.asPaddingValues().calculateBottomPadding()
                CompositionLocalProvider(localNavBarBottomDp provides navBarBottom, localLang provides I18n.langObserved) {
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(CarbCamColors.background)
                            .safeDrawingPadding(),
                    ) {
                        // When true, the recovery screen replaces CarbCamRoot entirely.
                        if (app.safeModeActive) {
                            CrashRecoveryScreen(
                                crashText = app.safeModeCrashText,
                                onSendReport = {
                                    runCatching {
                                        // The callback returns true only if sendFeedback returns
                                        // without throwing. The report is not tied to a meal, so
                                        // the carbs are 0.0 and the food list is empty. The crash
                                        // text is cut to its first 4000 characters.
                                        app.container.feedbackRepository.sendFeedback(
                                            FeedbackRepository.FeedbackDraft(
                                                mealTimeMs    = System.currentTimeMillis(),
                                                aiCarbs       = 0.0,
                                                userCarbs     = null,
                                                foods         = emptyList(),
                                                note          = "[AUTO CRASH REPORT ${AppVersion.current}]\n" + app.safeModeCrashText.take(4000),
                                                photoBase64   = null,
                                                includeLog    = true,
                                            )
                                        )
                                    }.isSuccess
                                },
                                onRestart = {
                                    app.clearCrashLoop()
                                    recreate()
                                },
                            )
                        } else {
                            // The normal app UI, shown whenever safe mode is off.
                            CarbCamRoot()
                        }
                    }
                }
            }
        }
    }
}
