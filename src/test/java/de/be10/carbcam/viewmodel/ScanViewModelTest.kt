/*
 * Runs the scan flow through ScanViewModel from its factory, with the settings pointed at a
 * Nightscout URL. It covers photo pre-upload and analysis, saving locally and to Nightscout,
 * editing a saved meal, saving while the server rejects the secret, using up the quota, and typing
 * a hint into ScanScreen. Results on the server are read back through serverTreatments by a meal's
 * exact creation time. A VerlaufViewModel is used where a history refresh has to push queued meals
 * out.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.idleUntil
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.ui.scan.ScanScreen
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.util.I18n
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
import org.robolectric.android.controller.ActivityController

/** The scan as the app builds it, against the AI, backend and Nightscout stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ScanViewModelTest {

    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val url = "https://nightscout.example"
    private val secret = "carbcam-stub-secret"

    /**
     * Writes the Nightscout settings with useTenBe off and blocks until they are stored. Only then
     * does it ask the factory for a view model, with the app in the creation extras.
     */
    private fun newViewModel(): ScanViewModel {
        runBlocking {
            app.container.settingsStore.update {
                it.copy(useTenBe = false, nsUrl = url, apiSecret = secret, nsApiVersion = "v1", useNightscout = true)
            }
        }
        return ScanViewModel.factory.create(
            ScanViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
    }

    private fun verlaufViewModel() = VerlaufViewModel.factory.create(
        VerlaufViewModel::class.java,
        MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
    )

    /**
     * Writes a blank 64×48 JPEG at quality 90 into the cache dir under a fixed name, so each call
     * overwrites the same file.
     */
    private fun photo(): Uri {
        val f = File(app.cacheDir, "meal.jpg")
        f.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(f)
    }

    /**
     * The hint is set before analyze so the analysis uses it. The helper then waits until neither
     * analysis nor refining is running.
     */
    private fun analyzed(vm: ScanViewModel, hint: String) {
        vm.setHint(hint)
        vm.analyze()
        idleUntil("analysis") { !vm.state.value.isAnalyzing && !vm.state.value.refining }
    }

    /**
     * Uses equal $gte and $lte bounds on created_at, so only treatments created at exactly that
     * instant come back. The secret is passed SHA-1 hashed.
     */
    private fun serverTreatments(at: Long) = runBlocking {
        ApiClient.nightscoutApi.getTreatments(
            "$url/api/v1/treatments.json?find[created_at][\$gte]=${NightscoutRepository.isoFormat(at)}" +
                "&find[created_at][\$lte]=${NightscoutRepository.isoFormat(at)}",
            SharedCrypto.sha1(secret),
        )
    }

    @Test
    fun photoWithHintIsPreUploadedAndAnalysedToFoodsAndCarbs() {
        val vm = newViewModel()
        val uri = photo()
        vm.addImages(listOf(uri))
        // The upload token must be Ready before analysis starts, so the analysis runs with the
        // image already uploaded.
        idleUntil("pre-upload") { vm.state.value.imageTokens[uri] is ScanViewModel.UploadState.Ready }
        analyzed(vm, "200 g Reis")
        val s = vm.state.value
        assertEquals(listOf("Reis"), s.analysis!!.foods.map { it.name })
        // For the hint "200 g Reis" the expected analysis is one food, Reis, with 56 g carbs. The
        // last test expects the same value on screen as "56 g".
        assertEquals(56, s.aiCarbs)
        assertEquals(null, s.statusMessage)
    }

    @Test
    fun editedMealIsSavedLocallyAndToNightscoutAndAnEditReplacesIt() {
        val vm = newViewModel()
        val verlauf = verlaufViewModel()
        analyzed(vm, "200 g Reis")
        // The user carbs of 60 take the place of the analysed value. st keeps the entry id and the
        // meal time for the lookups that follow the save.
        vm.setUserCarbs("60")
        val st = vm.state.value
        vm.save()
        idleUntil("saved") { vm.state.value.saveSuccess }
        // The local cache must hold the meal with userCarbs 60 by its entry id. The server copy is
        // then recognised by "User:60g" in its notes.
        val local = runBlocking { app.container.nightscoutRepository.loadCachedMeals(50) }.first { it.entryId == st.entryId }
        assertEquals(60, local.userCarbs)
        idleUntil("on nightscout") { serverTreatments(st.mealTimeMs).any { it.notes.orEmpty().contains("User:60g") } }
        // The history refresh that the save starts drains the queue beside the save's own push.
        verlauf.refresh(silent = true).let { job -> idleUntil("refresh") { job.isCompleted } }
        // There must be exactly one server treatment and one list entry for the entry id, even
        // though the save's push and the refresh's drain both ran.
        assertEquals(1, serverTreatments(st.mealTimeMs).count { it.notes.orEmpty().contains(st.entryId) })
        assertEquals(1, verlauf.state.value.meals.count { it.entryId == st.entryId })

        // loadMeals supplies the meal with its server nsId, and that nsId is what the edit must
        // replace.
        val saved = runBlocking { app.container.nightscoutRepository.loadMeals(50) }.first { it.entryId == st.entryId }
        vm.cancelEdit()
        vm.loadForEdit(MealActionBus.Action.EditInScan(saved, emptyList()))
        idleUntil("edit loaded") { vm.state.value.editingNsId == saved.nsId }
        vm.setUserCarbs("70")
        vm.save()
        idleUntil("edit saved") { vm.state.value.saveSuccess }
        // The edit counts as done only when the server holds a note with "User:70g" and no longer
        // holds the old nsId. This means the old treatment was replaced rather than joined by a
        // second one.
        idleUntil("replaced on nightscout") {
            serverTreatments(st.mealTimeMs).let { list ->
                list.any { it.notes.orEmpty().contains("User:70g") } && list.none { it._id == saved.nsId }
            }
        }
    }

    @Test
    fun mealSavedWhileNightscoutRefusesWaitsAndGoesOutWithTheNextRefresh() {
        val vm = newViewModel()
        // The wrong secret is written after the view model exists, so the save's push gets refused
        // while the meal is still saved locally.
        runBlocking { app.container.settingsStore.update { it.copy(apiSecret = "wrong-secret-123") } }
        analyzed(vm, "200 g Reis")
        val st = vm.state.value
        vm.save()
        idleUntil("saved") { vm.state.value.saveSuccess }
        val dao = app.container.database.mealDao()
        // Waits for a "NS: POST FAIL" log entry. After that the meal must be among the pending
        // posts for this URL and must be absent on the server.
        idleUntil("push tried") { app.container.logRepository.snapshot().any { it.toString().contains("NS: POST FAIL") } }
        assertTrue(runBlocking { dao.pendingDirtyPosts(url) }.any { it.rawNotes.contains(st.entryId) })
        assertTrue(serverTreatments(st.mealTimeMs).none { it.notes.orEmpty().contains(st.entryId) })

        // The correct secret is restored before the drains run, so the queued post can go through.
        runBlocking { app.container.settingsStore.update { it.copy(apiSecret = secret) } }
        // A second drain runs beside the refresh's own, as the save's push can.
        val other = CoroutineScope(Dispatchers.IO).launch { app.container.nightscoutRepository.drainPending() }
        val verlauf = verlaufViewModel()
        verlauf.refresh().let { job -> idleUntil("refresh") { job.isCompleted && other.isCompleted } }
        // single fails on zero matches and on more than one, so the two drains running together
        // must post the meal exactly once.
        val sent = serverTreatments(st.mealTimeMs).single { it.notes.orEmpty().contains(st.entryId) }
        // The server copy must carry a real server id, not a pending one, and the queue for the
        // URL must no longer hold the entry.
        assertFalse(sent._id!!, SharedLocalMealId.isPendingId(sent._id))
        assertTrue(runBlocking { dao.pendingDirtyPosts(url) }.none { it.rawNotes.contains(st.entryId) })
    }

    @Test
    fun exhaustedQuotaShowsTheQuotaMessage() {
        val vm = newViewModel()
        // The quota belongs to the install id; an id of its own leaves the other tests' quota alone.
        runBlocking { app.container.settingsStore.update { it.copy(useNightscout = false, nsUrl = "", localInstallToken = java.util.UUID.randomUUID().toString()) } }
        // Runs up to 40 rounds. Each round analyses "Reis" only while quotaExceeded is still
        // false, so at most 40 analyses run.
        repeat(40) {
            if (vm.state.value.quotaExceeded) return@repeat
            analyzed(vm, "Reis")
        }
        assertTrue(vm.state.value.quotaExceeded)
        // The quota message is recognised by the word "limit" in statusMessage.
        assertTrue(vm.state.value.statusMessage!!.contains("limit"))
    }

    @Test
    fun scanScreenAnalysesTheTypedHint() {
        val verlaufVm = verlaufViewModel()
        // Called only for its settings write; the returned view model is not used.
        newViewModel()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { CarbCamTheme { ScanScreen({}, verlaufVm) } }
        // onNode requires exactly one node with a set-text action, and that node receives the
        // typed hint.
        compose.onNode(hasSetTextAction()).performTextInput("200 g Reis")
        compose.onNodeWithText(I18n.analyze).performClick()
        idleUntil("result") { compose.onAllNodes(androidx.compose.ui.test.hasText("56 g", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
