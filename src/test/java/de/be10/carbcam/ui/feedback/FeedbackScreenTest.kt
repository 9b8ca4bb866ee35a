/*
 * Drives FeedbackViewModel, created through its Factory with the app in the creation extras,
 * through the full life of a meal feedback. A meal posted on the app's mealActionBus fills the
 * form. It is then sent with a correction, answered, re-read as a thread, shown on FeedbackScreen,
 * edited and deleted. Each step is asynchronous, so idleUntil polls the view model's state before
 * the next step runs. The second test only renders the default screen.
 */
package de.be10.carbcam.ui.feedback

import de.be10.carbcam.idleUntil
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.FoodItem
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.FeedbackViewModel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Meal feedback and its thread, through the view model the screen uses, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackScreenTest {

    /**
     * An empty rule is used because the content is set on an activity the test builds itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()

    /**
     * The carbs work out as Reis 56 + Hähnchen 0 = aiCarbs 56, with no user value; the meal is
     * dated one minute back.
     */
    private val meal = CarbCamMeal(
        nsId = "fb-1", createdAtMs = System.currentTimeMillis() - 60_000, rawNotes = "",
        foods = listOf(FoodItem("Reis", 200, 56), FoodItem("Hähnchen", 150, 0)),
        aiCarbs = 56, userCarbs = null, gi = null, kcal = null, fpeCarbsG = null, fpeDelayMin = null, photoFilenames = emptyList(),
    )

    @Test
    fun mealFeedbackWithCorrectionIsSentAnsweredEditedAndDeleted() {
        // The extras supply APPLICATION_KEY just as a ViewModelProvider would, since the Factory
        // needs the application.
        val vm = FeedbackViewModel.Factory.create(
            FeedbackViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
        app.container.mealActionBus.post(MealActionBus.Action.FeedbackFor(meal, emptyList()))
        // The view model picks up the bus event asynchronously, so the form counts as ready only
        // once both foods are in it.
        idleUntil("form") { vm.state.value.form.foods.size == 2 }
        // Food 0 is toggled and given the corrected name Vollkornreis.
        vm.toggleFoodOk(0)
        vm.setFoodCorrection(0, "Vollkornreis")
        vm.send(withPhoto = false)
        // The entry only counts as sent once the entry with justSentId has a serverId, that is,
        // once the server has accepted it.
        idleUntil("sent") { vm.state.value.let { st -> st.history.any { it.id == st.justSentId && it.serverId != null } } }
        val sent = vm.state.value.history.first { it.id == vm.state.value.justSentId }
        assertTrue(sent.serverId != null)
        // On failure the message shows the stored foods JSON.
        assertTrue(sent.foodsJson, sent.foodsJson.contains("Vollkornreis"))

        // The reply goes to the entry opened for edit; the state's message appears once the send
        // finishes.
        vm.loadForEdit(sent)
        vm.sendReply("Danke für die Antwort", includeLog = false)
        idleUntil("reply") { vm.state.value.message != null }
        vm.refreshThread()
        // The reply must show in the thread that buildFeedbackMessages builds from the refreshed
        // history.
        idleUntil("thread") { vm.state.value.history.any { e -> buildFeedbackMessages(e).any { it.text.contains("Danke für die Antwort") } } }
        // The opened entry shows its conversation.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The screen uses the same view model, so it opens on the entry loaded above.
        activity!!.get().setContent { CarbCamTheme { FeedbackScreen(vm = vm) } }
        compose.onNodeWithText(I18n.feedbackConversation).assertExists()

        vm.setNote("Reis war Vollkornreis")
        // Sending after loadForEdit updates the existing server entry, and the next wait checks
        // the new note under the same serverId.
        vm.send(withPhoto = false)
        idleUntil("edited") { vm.state.value.history.any { it.serverId == sent.serverId && it.note == "Reis war Vollkornreis" } }
        // Deletion takes the local id of the entry that holds this serverId.
        vm.deleteFeedback(vm.state.value.history.first { it.serverId == sent.serverId }.id)
        idleUntil("deleted") { vm.state.value.history.none { it.serverId == sent.serverId } }
    }

    @Test
    fun screenOpensWithTheGeneralFeedbackComposer() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // FeedbackScreen is called without a view model, so it obtains its own.
        activity!!.get().setContent { CarbCamTheme { FeedbackScreen() } }
        compose.waitForIdle()
        // Any node whose text contains the feedback label passes, whichever element shows it.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText(I18n.feedback, substring = true)).fetchSemanticsNodes().isNotEmpty())
    }
}
