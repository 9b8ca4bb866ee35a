/*
 * Runs MealReminderWorker and RestaurantReminderWorker through WorkManager's test builder against
 * the app's own container. The notification texts are then read from Robolectric's shadow
 * NotificationManager. The settings helper points Nightscout at a v1 server and turns off the
 * meal, bolus, engagement and mealtime-question reminders, and each test then turns on the kind it
 * checks. Meals enter either from another app through postCarbsFromAnotherApp or as locally saved
 * dirty entries in the Nightscout repository. The restaurant test also feeds a GPS fix and a
 * stored anchor before it runs the worker.
 */
package de.be10.carbcam.reminders

import de.be10.carbcam.postCarbsFromAnotherApp
import de.be10.carbcam.resetDatabaseSingleton
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.RestaurantReminderRepository
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import de.be10.carbcam.shared.util.SharedRestaurantReminder
import de.be10.carbcam.util.I18n
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reminder workers as WorkManager runs them, with the app's data and the Nightscout stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReminderWorkTest {

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val url = "https://nightscout.example"
    private val secret = "carbcam-stub-secret"
    /**
     * Robolectric's shadow of this manager records the posted notifications that texts() and the
     * count checks read.
     */
    private val nm = app.getSystemService(NotificationManager::class.java)

    /** Each test starts with its own database, not the one an earlier test left in the singleton. */
    @Before
    fun freshDatabase() {
        resetDatabaseSingleton()
    }

    /**
     * The baseline copy is applied first and block runs on it, so block's changes win. For
     * example, settings { it } keeps every reminder it lists off.
     */
    private fun settings(block: (de.be10.carbcam.data.prefs.CarbCamSettings) -> de.be10.carbcam.data.prefs.CarbCamSettings) = runBlocking {
        app.container.settingsStore.update {
            block(it.copy(useTenBe = false, nsUrl = url, apiSecret = secret, nsApiVersion = "v1", useNightscout = true,
                mealReminderEnabled = false, bolusReminderEnabled = false, engagementReminderEnabled = false,
                mealtimeQuestionReminderEnabled = false))
        }
    }

    /**
     * Builds worker W on the app context, blocks on startWork until it finishes, and fails the
     * test unless the result is success.
     */
    private inline fun <reified W : ListenableWorker> run() =
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<W>(app).build().startWork().get() })

    /**
     * Collects EXTRA_TEXT of each current notification; a notification without text shows up as
     * "null", because toString on a null value returns that string.
     */
    private fun texts() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() }

    /**
     * Encodes a single 250 g food with the given carbs into a meal note and saves it locally at
     * the given time. Random entry and local ids keep each saved meal distinct.
     */
    private fun saveMeal(at: Long, carbs: Int) = runBlocking {
        val note = SharedMealNoteEncoder.buildNote(listOf(NoteEncoderFoodInput("Nudeln", 250, carbs)), entryId = UUID.randomUUID().toString())
        app.container.nightscoutRepository.saveLocalDirty(at, note, UUID.randomUUID().toString())
    }

    @Test
    fun appStartSchedulesTheMealReminders() {
        fun state(): WorkInfo.State? {
            // Idles the main looper 100 times with 20 ms sleeps, about two seconds in all, so the
            // scheduling done at app start can finish before the state is read.
            repeat(100) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
            // Reads the last WorkInfo of the unique work; ENQUEUED means it is scheduled and has
            // not run yet.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("carbcam_meal_reminder").get().lastOrNull()?.state
        }
        // The inactive reminder is on by default.
        assertEquals(WorkInfo.State.ENQUEUED, state())
    }

    @Test
    fun carbsFromAnotherAppGiveTheMealReminderOnce() {
        settings { it.copy(mealReminderEnabled = true, mealReminderMinCarbs = 20) }
        // The random amount of 40 to 80 g proves that the body text uses this entry's carbs and
        // not a fixed value.
        val carbs = 40 + (0..40).random()
        // The carbs are dated 20 minutes back, that is 20 × 60 000 ms before now.
        postCarbsFromAnotherApp(carbs, System.currentTimeMillis() - 20 * 60_000L)
        run<MealReminderWorker>()
        assertTrue(texts().toString(), I18n.mealReminderBody(carbs) in texts())
        val count = shadowOf(nm).allNotifications.size
        run<MealReminderWorker>()
        // A second run must post nothing new, so the reminder fires only once per entry.
        assertEquals(count, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun mealWithoutBolusGivesTheBolusReminderAndSwitchedOffKindsStayQuiet() {
        // settings { it } leaves the bolus reminder off, so the 63 g meal saved next, which has no
        // bolus, must not notify yet.
        settings { it }
        saveMeal(System.currentTimeMillis() - 20 * 60_000L, 63)
        run<MealReminderWorker>()
        assertTrue(texts().isEmpty())
        settings { it.copy(bolusReminderEnabled = true) }
        // The same meal, with the bolus reminder now on, gives a body that names 63 g.
        run<MealReminderWorker>()
        assertTrue(texts().toString(), I18n.bolusReminderBody(63) in texts())
    }

    @Test
    fun aWeekWithoutMealsGivesTheInactiveReminder() {
        settings { it.copy(engagementReminderEnabled = true) }
        // The only meal lies 8 × 86 400 000 ms, which is eight days, back, so the last week has no
        // meal.
        saveMeal(System.currentTimeMillis() - 8 * 86_400_000L, 30)
        run<MealReminderWorker>()
        assertTrue(I18n.engagementInactiveBody in texts())
    }

    @Test
    fun stayingAtAPlaceGivesTheRestaurantReminderUntilItIsBlocked() {
        // Dwell minimum is 25 minutes; the anchor saved below was first seen 40 minutes ago.
        settings { it.copy(restaurantReminderEnabled = true, restaurantReminderDwellMin = 25) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is at the anchor's coordinates, so the device counts as still at that place.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(here)
        val repo = RestaurantReminderRepository(app)
        val now = System.currentTimeMillis()
        // The anchor spans 40 minutes ago to 1 minute ago, so its stay of about 39 to 40 minutes
        // is past the 25-minute minimum.
        repo.saveAnchor(SharedRestaurantReminder.Anchor(52.52, 13.405, firstSeenMs = now - 40 * 60_000L, lastSeenMs = now - 60_000L))
        run<RestaurantReminderWorker>()
        assertEquals(1, shadowOf(nm).allNotifications.size)

        // The block action carries the anchor's coordinates, and the receiver both dismisses the
        // notification and blocks that place.
        RestaurantReminderReceiver().onReceive(app, Intent(RestaurantReminderWorker.ACTION_BLOCK).putExtra("lat", 52.52).putExtra("lng", 13.405))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // The same anchor is saved again, so the only thing that can silence the next run is the
        // block.
        repo.saveAnchor(SharedRestaurantReminder.Anchor(52.52, 13.405, firstSeenMs = now - 40 * 60_000L, lastSeenMs = now - 60_000L))
        run<RestaurantReminderWorker>()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
