/*
 * Composes the subscription screen inside a Robolectric activity in one of two modes and checks
 * the text it shows. The manage mode must show a used-of-limit figure taken from the subscription
 * repository in the app container. The history mode must show a usage event that was recorded
 * through the usage history store before composing. Each test builds its own activity through
 * show, and destroy takes that activity down after the test.
 */
package de.be10.carbcam.ui.subscription

import de.be10.carbcam.idleUntil
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.UsageType
import de.be10.carbcam.ui.theme.CarbCamTheme
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The subscription screen as both routes open it, against the backend stand-in, billing unpaid. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {

    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()

    /**
     * Stores the controller in activity so destroy can take it through pause, stop and destroy.
     * The mode string goes to SubscriptionScreen unchanged as showMode.
     */
    private fun show(mode: String) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { CarbCamTheme { SubscriptionScreen(onBack = {}, showMode = mode) } }
    }

    private fun waitForText(text: String) =
        idleUntil("not shown: $text") { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun statusShowsTheFreeQuotaOfTheStandIn() {
        show("manage")
        val repo = app.container.subscriptionRepository
        // Runs up to 300 rounds, and each round drains the main looper. The 50 ms sleep is taken
        // only while displayLimit is still zero or below, which bounds the sleeping at about 15 s.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (repo.subscription.value.displayLimit > 0) return@repeat
            Thread.sleep(50)
        }
        val sub = repo.subscription.value
        assertTrue(sub.displayLimit > 0)
        // The expected text is built from the same snapshot that was asserted. For example, used 2
        // and displayLimit 10 give "2 / 10", which is matched as a substring.
        waitForText("${sub.used} / ${sub.displayLimit}")
    }

    @Test
    fun historyListsTheUsageEvents() {
        // This is recorded before show, so the entry is already in the store when the screen first
        // composes. With byok set to true, the screen is expected to show the "BYOK" text.
        app.container.usageHistoryStore.record(UsageType.BG_CURVE, "Gemini", byok = true)
        show("history")
        waitForText(UsageType.BG_CURVE.label)
        waitForText("BYOK")
    }
}
