/*
 * Drives SettingsScreen inside a built ComponentActivity and checks that its switches and menus
 * reach SettingsStore. It then checks that the jobs behind them use the stored values: saving to
 * Nightscout, the meal reminder worker, permission requests, CSV export and photo cleanup.
 * settings() reads the current store snapshot, and idleUntil polls it because writes land
 * asynchronously. Tests that need a server first switch to Nightscout v1 with useNightscout().
 */
package de.be10.carbcam.ui.settings

import de.be10.carbcam.grantNextPermissionRequest
import de.be10.carbcam.idleUntil
import de.be10.carbcam.postCarbsFromAnotherApp
import de.be10.carbcam.switchOf
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.work.testing.TestListenableWorkerBuilder
import de.be10.carbcam.reminders.MealReminderWorker
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.db.PhotoEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.repo.PhotoRepo
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.ScanViewModel
import de.be10.carbcam.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The settings screen and the jobs behind it, as the app builds them. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()

    /**
     * Returns the first emitted snapshot of the app's store, which is its current settings.
     */
    private fun settings() = runBlocking { app.container.settingsStore.data.first() }

    private fun settingsScreen() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Both callbacks are ignored here; the second one receives the open and closed page
        // reports checked in openingAPageIsReportedAndBackClosesIt.
        activity!!.get().setContent { CarbCamTheme { SettingsScreen({}, {}) } }
    }

    private fun useNightscout() = runBlocking {
        app.container.settingsStore.update {
            it.copy(useTenBe = false, nsUrl = "https://nightscout.example", apiSecret = "carbcam-stub-secret",
                nsApiVersion = "v1", useNightscout = true)
        }
    }

    @Test
    fun carbsSwitchedOnInSettingsGoToNightscoutAsCarbCorrectionWithTheSave() {
        useNightscout()
        settingsScreen()
        compose.onNodeWithText(I18n.nightscout).performClick()
        // switchOf finds the switch by the subtitle text of its row.
        compose.switchOf(I18n.nsSaveCarbsSubtitle).performClick()
        // The switch writes asynchronously, so the scan only starts once the store holds the
        // setting.
        idleUntil("stored") { settings().saveCarbsToNightscout }
        // The view model is built as the app would build it, with the application in the extras.
        val scan = ScanViewModel.factory.create(
            ScanViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
        scan.setHint("200 g Reis")
        scan.analyze()
        // Analysis done means a result is present and analysing has ended, not just one of the
        // two.
        idleUntil("analysis") { scan.state.value.analysis != null && !scan.state.value.isAnalyzing }
        // The user value of 65 g overrides the analysed carbs, so the treatment must carry 65.
        scan.setUserCarbs("65")
        // The meal time is read before saving, so the lookup below searches around the time the
        // meal is saved under.
        val at = scan.state.value.mealTimeMs
        scan.save()
        idleUntil("carb correction") {
            // Polls the treatments around the meal time until one is a "Carb Correction" carrying
            // the user's 65 g.
            runBlocking { app.container.nightscoutRepository.fetchTreatmentsAround(at, 1, 1) }
                .any { it.eventType == "Carb Correction" && it.carbs == 65.0 }
        }
    }

    @Test
    fun mealReminderSwitchedOnInSettingsRemindsOfCarbsFromAnotherAppAboveItsMinimum() {
        useNightscout()
        settingsScreen()
        compose.onNodeWithText(I18n.mealReminderTitle).performClick()
        // The switch row's hint names the 20 g default minimum.
        compose.switchOf(I18n.mealReminderHint(20)).performClick()
        compose.onNodeWithText("20 g").performClick()
        // Opens the menu that shows 20 g and picks 30 g.
        compose.onNodeWithText("30 g").performClick()
        // The menu's closing runs to its end, so no popup outlives this test.
        compose.waitForIdle()
        // Both the switch and the new minimum must be stored before carbs are posted.
        idleUntil("stored") { settings().let { it.mealReminderEnabled && it.mealReminderMinCarbs == 30 } }

        // Amounts of 21 to 29 g pass the old 20 g minimum but not the new 30 g one, so only a
        // stored 30 keeps this amount quiet.
        val below = (21..29).random()
        // Amounts of 40 to 80 g are above 30 whatever random value is drawn.
        val above = 40 + (0..40).random()
        val at = System.currentTimeMillis() - 20 * 60_000L
        postCarbsFromAnotherApp(below, at)
        postCarbsFromAnotherApp(above, at)
        // The worker runs directly instead of waiting for its schedule.
        runBlocking { TestListenableWorkerBuilder<MealReminderWorker>(app).build().startWork().get() }
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() }
        assertTrue(texts.toString(), I18n.mealReminderBody(above) in texts)
        // The lower amount must not be reminded, which shows the worker read the 30 g minimum.
        assertFalse(texts.toString(), I18n.mealReminderBody(below) in texts)
    }

    @Test
    fun aGrantedPermissionSwitchesOnTheRowThatAskedForIt() {
        settingsScreen()
        compose.onNodeWithText(I18n.dataUpdate).performClick()
        compose.switchOf(I18n.healthSyncHint).performClick()
        // The switch only asks for a permission; granting it is what turns health sync on.
        grantNextPermissionRequest(activity!!.get())
        idleUntil("health sync on") { settings().healthSyncEnabled }

        // Closing the data page returns to the list, so the reminder page can be opened.
        compose.onNodeWithContentDescription(I18n.close).performClick()
        compose.onNodeWithText(I18n.mealReminderTitle).performClick()
        compose.switchOf(I18n.bolusReminderHint).performClick()
        compose.waitForIdle()
        // Before the grant the bolus reminder stays off, so the switch waits for the permission.
        assertFalse(settings().bolusReminderEnabled)
        grantNextPermissionRequest(activity!!.get())
        idleUntil("bolus reminder on") { settings().bolusReminderEnabled }
    }

    @Test
    fun openingAPageIsReportedAndBackClosesIt() {
        val reported = mutableListOf<Boolean>()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The second callback appends each report, so reported.last() is the newest one.
        activity!!.get().setContent { CarbCamTheme { SettingsScreen({}, { reported += it }) } }
        compose.onNodeWithText(I18n.nightscout).performClick()
        compose.waitForIdle()
        // Opening a page reports true.
        assertEquals(true, reported.last())
        compose.onNodeWithContentDescription(I18n.close).performClick()
        compose.waitForIdle()
        // Closing it reports false.
        assertEquals(false, reported.last())
    }

    @Test
    fun changedSettingsAreReadBackByANewStore() {
        val vm = SettingsViewModel.Factory.create(
            SettingsViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
        runBlocking {
            // Each setter returns a job, and joining it waits until that value is written.
            vm.setLanguage("en").join()
            vm.setNsUnitsOverride(true).join()
            vm.setNsUnits("mmol").join()
            vm.setDailyKhGoal(180).join()
        }
        // A new store on the same context must read back the same persisted values.
        val s = runBlocking { SettingsStore(app).data.first() }
        assertEquals("en", s.lang)
        assertEquals("mmol", s.nsUnits)
        assertTrue(s.nsUnitsOverride)
        assertEquals(180, s.dailyKhGoal)
    }

    @Test
    fun csvExportHoldsTheSavedMeals() {
        runBlocking {
            // With Nightscout off, the meal saved next stays local.
            app.container.settingsStore.update { it.copy(useNightscout = false) }
            val note = SharedMealNoteEncoder.buildNote(listOf(NoteEncoderFoodInput("Linseneintopf", 300, 45)), entryId = "csv-1")
            app.container.nightscoutRepository.saveLocalDirty(System.currentTimeMillis(), note, "csv-1")
        }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The export starts a chooser whose wrapped send intent carries the CSV as text.
        runBlocking { exportMealsCsv(app, activity!!.get()) }
        val chooser = shadowOf(activity!!.get()).nextStartedActivity
        // Without a class argument this getter is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val csv = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The fields are separated by semicolons, so the carbs show as ";45;" on the meal's line.
        assertTrue(csv, csv.lines().any { it.contains("Linseneintopf") && it.contains(";45;") })
    }

    @Test
    fun photoCleanupRemovesOnlyPhotosPastTheLimit() {
        // The DAO comes from the same database singleton that PhotoRepo uses through the app.
        val dao = CarbCamDatabase.get(app).photoDao()
        // The photo store's entry ids are the meal times in ms.
        val old = (System.currentTimeMillis() - 40 * 86_400_000L).toString()
        val recent = (System.currentTimeMillis() - 86_400_000L).toString()
        runBlocking {
            // tsKey and cachedAtMs are both set to the meal time, one photo in slot 0 for each
            // entry.
            dao.insertAll(listOf(old, recent).map { PhotoEntity(tsKey = it.toLong(), entryId = it, slot = 0, dataUrl = "data:$it", cachedAtMs = it.toLong()) })
            // With a limit of 30 days, the 40-day-old photo is removed and the 1-day-old one
            // stays.
            PhotoRepo.deleteOlderThanDays(app, 30)
            assertEquals(emptyList<PhotoEntity>(), dao.forEntryId(old))
            assertEquals(1, dao.forEntryId(recent).size)
        }
    }
}
