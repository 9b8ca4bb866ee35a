/*
 * Drives the history list, its meal sheet and the stats tab with a VerlaufViewModel from the app
 * factory, after pointing the settings at a Nightscout URL and posting one meal there over HTTPS.
 * Each instance gets a random food name, so its meal can be told apart from meals that other tests
 * leave on the same server. show writes the settings, posts the meal, creates the view model,
 * composes the content and waits for the meal to load, in that order. The last two tests skip
 * composition and check the day grouping and chart helpers on hand-built meals.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.idleUntil
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.FoodItem
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import de.be10.carbcam.shared.util.SharedStatsCache
import de.be10.carbcam.shared.util.StatsZoomLevel
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import de.be10.carbcam.viewmodel.dayStartOf
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The history and stats screens, composed with the app's view model against the Nightscout stand-in. */
@RunWith(RobolectricTestRunner::class)
class VerlaufScreenTest {

    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    /** The compose test registry outlives a test, so each activity is destroyed with its test. */
    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val url = "https://nightscout.example"
    private val secret = "carbcam-stub-secret"
    /**
     * The prefix is followed by ten random lowercase letters, so the name differs for each test
     * instance and substring matches find only this test's meal.
     */
    private val food = "Gericht" + (1..10).map { ('a'..'z').random() }.joinToString("")

    /**
     * Posts a Note treatment whose notes come from SharedMealNoteEncoder, for one food of 200 g
     * with the given carbs and a fresh random entry id. The secret is sent SHA-1 hashed in the
     * api-secret header, and any response code other than 200 fails the test.
     */
    private fun postMeal(at: Long, carbs: Int) {
        val notes = SharedMealNoteEncoder.buildNote(listOf(NoteEncoderFoodInput(food, 200, carbs)), entryId = UUID.randomUUID().toString())
        val c = URL("$url/api/v1/treatments").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("api-secret", SharedCrypto.sha1(secret))
        c.outputStream.use {
            it.write("""{"eventType":"Note","created_at":"${NightscoutRepository.isoFormat(at)}","enteredBy":"CarbCam","notes":"$notes"}""".toByteArray())
        }
        assertEquals(200, c.responseCode)
    }

    /** The view model with this test's meal loaded from the stand-in, and the screen composed. */
    private fun show(content: @androidx.compose.runtime.Composable (VerlaufViewModel) -> Unit): VerlaufViewModel {
        // runBlocking makes the settings update finish before the view model is created. That way
        // the view model sees the URL, the secret and API version v1 from the start.
        runBlocking {
            app.container.settingsStore.update {
                it.copy(useTenBe = false, nsUrl = url, apiSecret = secret, nsApiVersion = "v1", useNightscout = true)
            }
        }
        // The meal is dated one minute before now and carries 45 g of carbs.
        postMeal(System.currentTimeMillis() - 60_000L, 45)
        val vm = VerlaufViewModel.factory.create(
            VerlaufViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { CarbCamTheme { content(vm) } }
        // Blocks until the view model's state holds a meal with this test's food, so callers can
        // look for it on screen straight away.
        idleUntil { vm.state.value.meals.any { m -> m.foods.any { it.name == food } } }
        return vm
    }

    @Test
    fun listShowsTheMealAndItsSheetShowsTheCurve() {
        val vm = show { VerlaufScreen({}, it) }
        // The meal being in the state does not mean it has been drawn, so the node is awaited for
        // up to 10 s.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(food, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(food, substring = true).performClick()
        // Clicking the row selects the meal. The glucose data arrives afterwards, so the
        // I18n.similarMealsFull text is checked only once bgData is filled and bgLoading is false.
        idleUntil { !vm.state.value.bgLoading && vm.state.value.bgData.isNotEmpty() }
        compose.onNodeWithText(I18n.similarMealsFull).assertExists()
        assertEquals(food, vm.state.value.selectedMeal!!.foods.single().name)
    }

    @Test
    fun contextMenuDeleteRemovesTheMeal() {
        val vm = show { VerlaufScreen({}, it) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(food, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A long press on the row, then a click on I18n.deleteMeal and then on I18n.delete; all
        // three steps come before the row is expected to disappear.
        compose.onNodeWithText(food, substring = true).performTouchInput { longClick() }
        compose.onNodeWithText(I18n.deleteMeal).performClick()
        compose.onNodeWithText(I18n.delete).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(food, substring = true)).fetchSemanticsNodes().isEmpty() }
        // The view model is checked as well as the screen, so the meal must be gone from the state
        // and not only from the display.
        assertEquals(emptyList<CarbCamMeal>(), vm.state.value.meals.filter { m -> m.foods.any { it.name == food } })
    }

    @Test
    fun statsShowsTotalsOfTheMealsInRange() {
        val vm = show { StatsTab(it) {} }
        // After choosing the today range, the expected total is built from the view model's meals
        // of the current day. userCarbs is used where it is set and aiCarbs otherwise, so meals of
        // 45 g and 10 g would give "2 × · 55 g".
        compose.onNodeWithText(I18n.today).performClick()
        val today = vm.state.value.meals.filter { dayStartOf(it.createdAtMs) == dayStartOf(System.currentTimeMillis()) }
        val total = "${today.size} × · ${today.sumOf { it.userCarbs ?: it.aiCarbs }} g"
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(total, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Builds a meal without any server round trip: one item named "Brot" of 50 g, whose carbs also
     * fill aiCarbs, with userCarbs left null.
     */
    private fun meal(id: String, at: Long, groupId: String? = null, carbs: Int = 10) = CarbCamMeal(
        nsId = id, createdAtMs = at, rawNotes = "", foods = listOf(FoodItem(name = "Brot", portionG = 50, carbsG = carbs)),
        aiCarbs = carbs, userCarbs = null, gi = null, kcal = null, fpeCarbsG = null, fpeDelayMin = null,
        photoFilenames = emptyList(), groupId = groupId,
    )

    @Test
    fun mealsAreGroupedByDayAndByConsecutiveGroupIds() {
        val now = System.currentTimeMillis()
        val today = dayStartOf(now)
        // a, b and c lie after the start of today, and d lies one hour before it, on the previous
        // day. a and b share group g1 and sit next to each other, while c has no group.
        val meals = listOf(
            meal("a", today + 60_000, "g1"), meal("b", today + 30_000, "g1"), meal("c", today + 10_000),
            meal("d", today - 3_600_000),
        )
        val days = mealsByDay(meals)
        // Days are listed newest first, each keyed by its start time.
        assertEquals(listOf(today, dayStartOf(today - 3_600_000)), days.map { it.first })
        // a and b form one run because they are adjacent and share a group id; c forms a run of
        // its own.
        assertEquals(listOf(listOf("a", "b"), listOf("c")), groupRuns(days[0].second).map { r -> r.map { it.nsId } })
        assertEquals(I18n.today, dayLabelFor(today + 10_000, now))
        assertEquals(I18n.yesterday, dayLabelFor(today - 3_600_000, now))
        // The expected count of 3 matches the three meals of today.
        assertEquals(3, dayAggOf(days[0].second, mapOf(today + 60_000 to 2)).count)
    }

    @Test
    fun chartLevelsSumTheMealsTheyCover() {
        val now = System.currentTimeMillis()
        val meals = listOf(meal("a", now - 60_000, carbs = 30), meal("b", now - 2 * 86_400_000L, carbs = 20),
            meal("c", now - 40 * 86_400_000L, carbs = 50))
        // Builds one bundle from all three meals, passing "all" and 14. Meal a is a minute old
        // with 30 g, b is two days old with 20 g, and c is forty days old with 50 g.
        val b = SharedStatsCache.computeFullBundle(meals, "all", 14)
        // The week chart covers only a and b, so 30 + 20 = 50. The year and hour charts include c
        // as well, so 30 + 20 + 50 = 100.
        assertEquals(50, chartStatsOf(chartFor(b, StatsZoomLevel.WEEK)).totalKh)
        assertEquals(100, chartStatsOf(chartFor(b, StatsZoomLevel.YEAR)).totalKh)
        assertEquals(100, chartStatsOf(chartFor(b, StatsZoomLevel.HOUR)).totalKh)
    }
}
