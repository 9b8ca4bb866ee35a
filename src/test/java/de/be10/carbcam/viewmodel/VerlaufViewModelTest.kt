/*
 * Exercises VerlaufViewModel from its factory against a Nightscout URL. It covers merging server
 * meals with queued ones, a selected meal's curve, bolus and stored analysis, similar meals,
 * deleting meals on the server and adding notes there, and keeping local meals when the configured
 * server yields nothing. Meals are posted straight over HTTPS and carry a food name that is random
 * per test instance, so mealsOf ignores meals that other tests left behind. Each test writes the
 * settings with useNightscout before newViewModel, and reads server results by exact creation time
 * through serverTreatments.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.idleUntil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.PendingSaveEntity
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The history view model as the app builds it, against the Nightscout and AI stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class VerlaufViewModelTest {

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val url = "https://nightscout.example"
    private val secret = "carbcam-stub-secret"
    /** A food name no other test's meal resembles, since the stand-in keeps every test's meals. */
    private val food = "Gericht" + (1..10).map { ('a'..'z').random() }.joinToString("")

    private fun useNightscout(nsUrl: String = url) = runBlocking {
        app.container.settingsStore.update {
            it.copy(useTenBe = false, nsUrl = nsUrl, apiSecret = secret, nsApiVersion = "v1", useNightscout = true)
        }
    }

    private fun newViewModel(): VerlaufViewModel = VerlaufViewModel.factory.create(
        VerlaufViewModel::class.java,
        MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
    )

    /**
     * Builds one food of 200 g with 40 g carbs under a fresh random entry id, so every note counts
     * as a separate meal.
     */
    private fun note(name: String = food) = SharedMealNoteEncoder.buildNote(
        listOf(NoteEncoderFoodInput(name, 200, 40)), entryId = UUID.randomUUID().toString(),
    )

    /** POSTs a treatment straight to the stand-in, as another uploader would. */
    private fun postTreatment(json: String) {
        // Any response code other than 200 fails the test at once.
        val c = URL("$url/api/v1/treatments").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("api-secret", SharedCrypto.sha1(secret))
        c.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    private fun postMeal(at: Long, notes: String = note()) = postTreatment(
        """{"eventType":"Note","created_at":"${NightscoutRepository.isoFormat(at)}","enteredBy":"CarbCam","notes":"$notes"}""",
    )

    private fun serverTreatments(at: Long) = runBlocking {
        ApiClient.nightscoutApi.getTreatments(
            "$url/api/v1/treatments.json?find[created_at][\$gte]=${NightscoutRepository.isoFormat(at)}" +
                "&find[created_at][\$lte]=${NightscoutRepository.isoFormat(at)}",
            SharedCrypto.sha1(secret),
        )
    }

    private fun mealsOf(vm: VerlaufViewModel) = vm.state.value.meals.filter { m -> m.foods.any { it.name == food } }

    /** Two meals of this test on the server, loaded into the list. */
    private fun twoMeals(vm: VerlaufViewModel): List<CarbCamMeal> {
        val now = System.currentTimeMillis()
        // The meals are dated three and two hours ago, so in newest-first order the later one
        // comes first.
        postMeal(now - 3 * 3_600_000L)
        postMeal(now - 2 * 3_600_000L)
        // Refreshes with forceRefresh after posting, because the view model was created before
        // these meals existed.
        vm.refresh(forceRefresh = true)
        idleUntil("meals loaded") { mealsOf(vm).size == 2 }
        return mealsOf(vm)
    }

    @Test
    fun refreshMergesNightscoutAndQueuedMealsNewestFirst() {
        useNightscout()
        val now = System.currentTimeMillis()
        postMeal(now - 60 * 60_000L)
        // The queued meal is thirty minutes newer than the posted one and is written only to the
        // pending-save table, under entry id "queued-1".
        runBlocking {
            app.container.database.pendingSaveDao()
                .insert(PendingSaveEntity(createdAtMs = now - 30 * 60_000L, notes = note(), entryId = "queued-1"))
        }
        val vm = newViewModel()
        // The message lambda lists each meal's food names together with its nsPending flag, for
        // when the wait fails.
        idleUntil({ "both meals: ${vm.state.value.meals.map { it.foods.map { f -> f.name } to it.nsPending }}" }) { mealsOf(vm).size == 2 }
        val meals = mealsOf(vm)
        // In newest-first order the queued meal comes first and is flagged nsPending; the server
        // meal comes second and is not flagged.
        assertTrue(meals[0].nsPending)
        assertFalse(meals[1].nsPending)
        assertTrue(vm.state.value.meals.zipWithNext().all { (a, b) -> a.createdAtMs >= b.createdAtMs })
    }

    @Test
    fun selectingAMealLoadsItsCurveAndBolusAndTheAnalysisIsStored() {
        useNightscout()
        val vm = newViewModel()
        val meal = twoMeals(vm).first()
        // Posts a Correction Bolus of 2.5 units dated ten minutes after the meal, before the meal
        // is selected.
        postTreatment(
            """{"eventType":"Correction Bolus","created_at":"${NightscoutRepository.isoFormat(meal.createdAtMs + 10 * 60_000L)}","insulin":2.5}""",
        )
        vm.selectMeal(meal)
        idleUntil("curve") { !vm.state.value.bgLoading && vm.state.value.bgData.isNotEmpty() }
        val s = vm.state.value
        // The bolus at ten minutes must appear with relMin between 9 and 11, and the glucose
        // points must be in ascending relMin order.
        assertTrue(s.boluses.toString(), s.boluses.any { it.units == 2.5 && it.relMin in 9f..11f })
        assertTrue(s.bgData.zipWithNext().all { (a, b) -> a.relMin <= b.relMin })
        idleUntil("quality") { vm.state.value.bgMealQuality[meal.createdAtMs] != null }

        // The state must leave Loading whatever the outcome, and the cast then requires it to be
        // Success with non-blank text.
        vm.loadBgAnalysis(forceWaitForIob = false)
        idleUntil("analysis") { vm.state.value.bgAnalysis !is VerlaufViewModel.BgAnalysisState.Loading }
        val text = (vm.state.value.bgAnalysis as VerlaufViewModel.BgAnalysisState.Success).text
        assertTrue(text.isNotBlank())
        // The same text must end up in bgAnalysisDao under the meal's timestamp.
        idleUntil("stored") { runBlocking { app.container.database.bgAnalysisDao().forTs(meal.createdAtMs) }?.text == text }
    }

    @Test
    fun similarMealsAreFoundAndTheirCompareSeriesLoad() {
        useNightscout()
        val vm = newViewModel()
        val (a, b) = twoMeals(vm)
        vm.selectMeal(a)
        // similarMeals is checked without waiting. With a food name unique to this test, the other
        // meal b is the only match for a.
        vm.loadSimilarMeals(a)
        assertEquals(listOf(b.createdAtMs), vm.state.value.similarMeals.map { it.meal.createdAtMs })
        idleUntil("counts") { vm.state.value.similarCounts[a.createdAtMs] == 1 }
        // With b ticked, the compare series map must reach two entries, and each of them must be
        // non-empty.
        vm.toggleSimilarSelect(b.createdAtMs)
        vm.loadSimilarCompareSeries()
        idleUntil("series") { !vm.state.value.similarCompareLoading && vm.state.value.similarCompareSeries.size == 2 }
        assertTrue(vm.state.value.similarCompareSeries.values.all { it.isNotEmpty() })
    }

    @Test
    fun selectedMealsAreDeletedOnNightscoutAndLocally() {
        useNightscout()
        val vm = newViewModel()
        val meals = twoMeals(vm)
        vm.enterMultiSelect()
        // Passes every id of this test's two meals, and exactly those ids must end up in
        // selectedIds.
        vm.toggleSelectAll(meals.map { it.nsId })
        assertEquals(meals.map { it.nsId }.toSet(), vm.state.value.selectedIds)
        vm.deleteMeals(vm.state.value.selectedMeals())
        // The list must drop the meals as soon as deleteMeals returns. The server deletions and
        // the local deletions are awaited afterwards.
        assertTrue(mealsOf(vm).isEmpty())
        idleUntil("server delete") { meals.all { m -> serverTreatments(m.createdAtMs).none { it._id == m.nsId } } }
        idleUntil("local delete") { meals.all { runBlocking { app.container.database.mealDao().getById(it.nsId) } == null } }
        assertFalse(vm.state.value.multiSelectMode)
    }

    @Test
    fun mealNoteFromHistoryReachesNightscout() {
        useNightscout()
        val vm = newViewModel()
        val meal = twoMeals(vm).first()
        // saveMealNote suspends and its result must be true. The list must show the note right
        // away, and the server copy must later contain "note:mit Salat" in its notes.
        assertTrue(runBlocking { vm.saveMealNote(meal, "mit Salat") })
        assertEquals("mit Salat", mealsOf(vm).first { it.nsId == meal.nsId }.userNote)
        idleUntil("note on server") {
            serverTreatments(meal.createdAtMs).any { it._id == meal.nsId && it.notes!!.contains("note:mit Salat") }
        }
    }

    @Test
    fun offlineNightscoutKeepsLocalMealsAndCompareFailureLeavesCompareMode() {
        // Settings point at a URL other than the one the meals are posted to. Both local meals are
        // cached under this URL and dated one and two hours ago.
        val offline = "https://offline.example"
        useNightscout(offline)
        val now = System.currentTimeMillis()
        runBlocking {
            app.container.database.mealDao().upsertAll(
                listOf(2L, 1L).map { h ->
                    MealEntity(nsId = "local-$h$food", nsUrl = offline, createdAtMs = now - h * 3_600_000L,
                        rawNotes = note(), enteredBy = "CarbCam", cachedAtMs = now)
                },
            )
        }
        val vm = newViewModel()
        // After a refresh against this URL has completed, both cached meals must still be in the
        // list.
        vm.refresh().let { job -> idleUntil("refresh") { job.isCompleted } }
        assertEquals(2, mealsOf(vm).size)

        vm.enterMultiSelect()
        mealsOf(vm).forEach(vm::toggleSelect)
        vm.startCompare()
        // Compare runs with both meals selected. When loading ends, compare mode must be off,
        // there must be no compare data, and an error must be set.
        idleUntil("compare failed") { !vm.state.value.isCompareLoading }
        assertFalse(vm.state.value.isCompareMode)
        assertTrue(vm.state.value.compareBgData.isEmpty())
        assertNotNull(vm.state.value.error)
    }
}
