/*
 * Sets up process-wide state at start: builds the AppContainer, installs a handler that tallies
 * closely spaced crashes in the "carbcam_crash" preferences, then starts analytics and crash
 * reporting. It launches long-lived main-thread collectors that react to settings emissions, to
 * changes of the server URL and Nightscout switch, and to subscription changes, plus one
 * subscription refresh. The crash tally survives restarts and feeds safeModeActive until
 * clearCrashLoop wipes it. The public reminder methods schedule or cancel two periodic jobs by
 * unique name.
 */
package de.be10.carbcam

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import de.be10.carbcam.reminders.MealReminderWorker
import de.be10.carbcam.reminders.RestaurantReminderWorker
import java.util.concurrent.TimeUnit
import de.be10.carbcam.util.CarbCamAnalytics
import de.be10.carbcam.util.CarbCamCrash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The application: builds the [AppContainer] and starts the app-wide collectors.
 *
 * Crashes are recorded; two crashes within [CRASH_LOOP_WINDOW_MS] of each other put the next
 * start into safe mode, where MainActivity shows the crash recovery screen instead of the app.
 */
class CarbCamApp : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()


    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob keeps one failing collector from cancelling its siblings. Nothing here ever
     * cancels the scope, so the collectors live as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val crashPrefs by lazy { getSharedPreferences("carbcam_crash", Context.MODE_PRIVATE) }

    /**
     * Read from preferences on every access rather than cached. With CRASH_LOOP_COUNT at 2, one
     * crash alone never turns it on; a second crash within five minutes of the first does.
     */
    val safeModeActive: Boolean
        get() = crashPrefs.getInt(KEY_CRASH_COUNT, 0) >= CRASH_LOOP_COUNT

    val safeModeCrashText: String
        get() = crashPrefs.getString(KEY_CRASH_TEXT, null).orEmpty()

    /**
     * Removes count, timestamp and text together. commit writes synchronously, so safeModeActive
     * reads false as soon as this returns.
     */
    fun clearCrashLoop() {
        crashPrefs.edit().clear().commit()
    }

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Installed after the container is built, so an exception thrown while constructing
        // AppContainer is not tallied.
        recordCrashes()
        CarbCamAnalytics.init(this)
        CarbCamCrash.init()

        val settings = container.settingsStore.data
        appScope.launch { settings.collect(ApiContextCollector) }
        appScope.launch { settings.collect(NightscoutMigrationCollector(this@CarbCamApp)) }
        appScope.launch {
            // Only the URL and Nightscout pair reaches this collector, and distinctUntilChanged
            // drops emissions where neither changed. The first argument is the launched
            // coroutine's own scope.
            settings.map { it.effectiveUrl to it.useNightscout }.distinctUntilChanged().collect(InstallIdMigrationCollector(this, this@CarbCamApp))
        }
        appScope.launch {
            // The collector is handed the same preferences file that MealReminderWorker.PREFS
            // names.
            container.subscriptionRepository.subscription.collect(
                EngagementQuotaCollector(getSharedPreferences(MealReminderWorker.PREFS, Context.MODE_PRIVATE)),
            )
        }
        appScope.launch { refreshSubscription(this@CarbCamApp) }
        appScope.launch { settings.collect(MealReminderCollector(this@CarbCamApp)) }
        appScope.launch { settings.collect(RestaurantReminderCollector(this@CarbCamApp)) }
    }

    /** The meal reminders run every 15 minutes while one of their kinds is on. */
    fun enqueueMealReminder() {
        // KEEP leaves an already scheduled job of this name untouched, so repeated calls neither
        // reset its period nor add a second job. 15 minutes is the shortest period WorkManager
        // allows.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            MEAL_REMINDER_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MealReminderWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    fun cancelMealReminder() {
        WorkManager.getInstance(this).cancelUniqueWork(MEAL_REMINDER_WORK)
    }

    /** The restaurant reminder samples the position every 15 minutes while it is on. */
    fun enqueueRestaurantReminder() {
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            RESTAURANT_REMINDER_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RestaurantReminderWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    fun cancelRestaurantReminder() {
        WorkManager.getInstance(this).cancelUniqueWork(RESTAURANT_REMINDER_WORK)
    }

    /** Counts crashes that follow each other closely and keeps the last one's text. */
    private fun recordCrashes() {
        // The handler found here is chained after the record is written, so whatever handled
        // uncaught exceptions before still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val now = System.currentTimeMillis()
            val last = crashPrefs.getLong(KEY_CRASH_AT, 0L)
            // Example: a crash 2 minutes after the last gives 120,000 ≤ 300,000 ms, so the count
            // goes from 1 to 2. A crash 6 minutes later resets it to 1. With no stored time the
            // default 0 makes the gap the whole epoch time, far outside the window.
            val count = if (now - last <= CRASH_LOOP_WINDOW_MS) crashPrefs.getInt(KEY_CRASH_COUNT, 0) + 1 else 1
            // commit rather than apply, because the record must be on disk before the previous
            // handler runs and the process ends. The stack trace is cut to its first 8,000
            // characters.
            crashPrefs.edit()
                .putInt(KEY_CRASH_COUNT, count)
                .putLong(KEY_CRASH_AT, now)
                .putString(KEY_CRASH_TEXT, error.stackTraceToString().take(8_000))
                .commit()
            previous?.uncaughtException(thread, error)
        }
    }

    private companion object {
        const val MEAL_REMINDER_WORK = "carbcam_meal_reminder"
        const val RESTAURANT_REMINDER_WORK = "carbcam_restaurant_reminder"
        const val KEY_CRASH_COUNT = "crash_count"
        const val KEY_CRASH_AT = "crash_at_ms"
        const val KEY_CRASH_TEXT = "crash_text"
        const val CRASH_LOOP_COUNT = 2
        const val CRASH_LOOP_WINDOW_MS = 5 * 60_000L
    }
}
