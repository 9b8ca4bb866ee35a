/*
 * Runs the app end to end under Robolectric. Each test first seeds settings through
 * app.container.settingsStore, or writes keys into the stubs/run/env.json file. It then launches
 * the manifest's launcher activity and waits with idleUntil for text on the Compose screens before
 * it clicks or asserts. Both kinds of seeding come before launch() in every test that uses them.
 * Before each test the database singleton is reset. After each test every started activity is torn
 * down and env.json is deleted, so no state carries into the next test.
 */
package de.be10.carbcam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.util.I18n
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app as this host starts it: Robolectric launches the activity that the manifest's launcher
 * intent names, against the stand-ins of stubs/. [startDrawsTheFirstScreen] is the README's start
 * command and writes target/carbcam-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppStartTest {

    /**
     * This rule launches no activity. launch() starts the activities, and the rule then finds
     * their Compose content to query and drive.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The application is typed as CarbCamApp so tests can reach its container and settings store.
     */
    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    /**
     * Every controller launch() creates goes here, including the second launch in
     * whatsNewShowsOncePerVersion, so stop() can tear all of them down.
     */
    private val started = mutableListOf<ActivityController<Activity>>()
    /**
     * The path is relative to the working directory. Tests write JSON keys here before launch(),
     * and stop() deletes the file so the next test starts without them.
     */
    private val stubEnv = File("stubs/run/env.json")

    /**
     * Each test's app then opens a fresh CarbCamDatabase instance instead of one left from an
     * earlier test.
     */
    @Before
    fun freshDatabase() {
        resetDatabaseSingleton()
    }

    @After
    fun stop() {
        stubEnv.delete()
        // runCatching keeps one controller that throws during pause, stop or destroy from failing
        // the test after its assertions, or from leaving the remaining controllers running.
        started.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Starts the launcher activity of the manifest, with [extras] on its intent. */
    private fun launch(extras: Intent.() -> Unit = {}): Activity {
        // The intent is limited to the app's own package, so resolveActivity can only pick this
        // app's launcher activity.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The !! throws if the manifest declares no launcher activity.
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        // An explicit class name makes Robolectric start exactly that activity. The extras are
        // applied last, for example open_tab in openTabExtraOpensVerlauf.
        val controller = Robolectric.buildActivity(type, Intent(launcher).setClassName(app, info.name).apply(extras))
        started += controller
        // setup() runs the activity through create, start, postCreate, resume and visible before
        // the activity is returned.
        return controller.setup().get()
    }

    /**
     * This returns false instead of throwing when nothing matches, so it can serve as an idleUntil
     * condition or inside an if.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * This is a substring match, so a label inside a longer text also counts.
     */
    private fun shown(text: String) = shown(hasText(text, substring = true))
    /**
     * Blocks on the settings flow and returns its current first value.
     */
    private fun settings(): CarbCamSettings = runBlocking { app.container.settingsStore.data.first() }

    /** Language, beta notice, guide and Nightscout setup already done, this version's news seen. */
    private fun onboarded(block: (CarbCamSettings) -> CarbCamSettings = { it }) = runBlocking {
        // The onboarding flags are set first and block runs on the result, so block can override
        // them. For example, whatsNewSeenVersion "0.0.1" replaces AppVersion.current.
        app.container.settingsStore.update {
            block(it.copy(lang = "de", languagePicked = true, betaOk = true, onboardingDone = true, nsSetupShown = true,
                whatsNewSeenVersion = AppVersion.current))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startDrawsTheFirstScreen() {
        // NATIVE graphics mode makes view.draw produce real pixels. The qualifiers give the window
        // a size of 400dp by 800dp.
        val activity = launch()
        idleUntil("language picker") { shown("Choose language") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/carbcam-start.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The test only checks that a non-empty file was written. It does not compare pixels.
        assertTrue(png.length() > 0)
    }

    @Test
    fun onboardingTestsTheConnectionSavesTheSetupAndLeadsToScan() {
        launch()
        idleUntil("language picker") { shown("Choose language") }
        // Picking Deutsch makes the I18n strings used after this point the German ones.
        compose.onNodeWithText("Deutsch").performClick()
        compose.onNodeWithText(I18n.ok).performClick()
        idleUntil("beta notice") { shown(I18n.betaAccept) }
        compose.onNodeWithText(I18n.betaAccept).performClick()
        idleUntil("guide") { shown(I18n.onboardingWelcome) }
        // Three clicks on Next move through the guide to its last page.
        repeat(3) { compose.onNodeWithText(I18n.onboardingNext).performClick() }
        // This clicks the first switch on the last guide page. The analyticsConsent assertion
        // further down depends on this switch being the one turned on.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText(I18n.onboardingGo).performClick()
        idleUntil("nightscout setup") { shown(I18n.nsApiSecretLabel) }
        // The toggle is clicked only when the subdomain label is shown. onNode fails if more than
        // one toggleable node is present.
        if (shown(I18n.subdomainLabel)) compose.onNode(isToggleable()).performClick()
        // The setup lies over the Scan screen, whose hint field comes first.
        val fields = compose.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        // The URL and secret fields are the last two text fields. For example, with three fields,
        // indices 1 and 2 get the input and index 0 is the Scan hint field.
        fields[count - 2].performTextInput("https://nightscout.example")
        fields[count - 1].performTextInput("carbcam-stub-secret")
        compose.onNodeWithText(I18n.saveShort).performClick()
        // The test needs both conditions, Analyze shown and the secret label gone, to know that
        // the setup has closed over the Scan screen.
        idleUntil("scan") { shown(I18n.analyze) && !shown(I18n.nsApiSecretLabel) }
        val s = settings()
        assertEquals("de", s.lang)
        assertTrue(s.analyticsConsent)
        assertEquals("https://nightscout.example", s.nsUrl)
        assertEquals("carbcam-stub-secret", s.apiSecret)
        // The onboarding flow never touches useTenBe, so it is expected to keep the value false.
        assertFalse(s.useTenBe)
        assertTrue(s.nsSetupShown)
    }

    @Test
    fun whatsNewShowsOncePerVersion() {
        // Setting an older seen version than AppVersion.current makes the What's new dialog due on
        // this launch.
        onboarded { it.copy(whatsNewSeenVersion = "0.0.1") }
        launch()
        idleUntil("what's new") { shown(I18n.whatsNewTitle) }
        // Several nodes can show OK, so the test clicks the first one.
        compose.onAllNodes(hasText(I18n.ok))[0].performClick()
        // The test waits until the seen version is stored; without this wait the second launch
        // could still read the old value.
        idleUntil("recorded") { settings().whatsNewSeenVersion == AppVersion.current }
        // This second activity runs alongside the first, and both controllers are in started.
        launch()
        idleUntil("scan") { shown(I18n.analyze) }
        assertFalse(shown(I18n.whatsNewTitle))
    }

    @Test
    fun forcedUpdateBlocksTheApp() {
        // The test expects this minimum version to bring up the update-required screen instead of
        // the app.
        stubEnv.writeText("""{"STUB_MIN_VERSION": "99.0.0"}""")
        onboarded()
        launch()
        idleUntil("update required") { shown(I18n.updateRequiredTitle) }
    }

    @Test
    fun statusBannerShowsTheServersMessage() {
        stubEnv.writeText("""{"STUB_STATUS_MESSAGE": "Wartung heute um 22 Uhr"}""")
        onboarded()
        launch()
        // Advances the Compose test clock by 5,000 ms before waiting, so work the screens schedule
        // on that clock within five seconds has run.
        compose.mainClock.advanceTimeBy(5_000)
        idleUntil("status banner") { shown("Wartung heute um 22 Uhr") }
    }

    @Test
    fun logViewerOpensFromTheTopBar() {
        onboarded()
        launch()
        idleUntil("top bar") { shown(hasContentDescription("Open debug log")) }
        compose.onNode(hasContentDescription("Open debug log")).performClick()
        // The I18n.allLower text only appears once the log viewer is open.
        idleUntil("log viewer") { shown(I18n.allLower) }
    }

    @Test
    fun safeModeSendsTheCrashReportThenRestarts() {
        onboarded()
        // commit() writes synchronously, so the crash count and text are stored before launch()
        // reads them.
        app.getSharedPreferences("carbcam_crash", Context.MODE_PRIVATE).edit()
            .putInt("crash_count", 2).putString("crash_text", "IllegalStateException at ScanScreen").commit()
        launch()
        idleUntil("safe mode") { shown(SharedI18n.crashRecoverySend) }
        compose.onNodeWithText(SharedI18n.crashRecoverySend).performClick()
        idleUntil("sent") { shown(SharedI18n.crashRecoverySent) }
        // single() requires exactly one feedback entry, namely the crash report. The serverId it
        // carries is used to fetch the server's thread.
        val sent = runBlocking { app.container.feedbackRepository.getHistory() }.single()
        val thread = runBlocking { app.container.feedbackRepository.fetchThread(sent.serverId!!) }
        // The crash text written to the preferences above has to arrive in the thread held by the
        // server.
        assertTrue(thread.toString().contains("IllegalStateException at ScanScreen"))
        compose.onNodeWithText(SharedI18n.crashRecoveryRestart).performClick()
        idleUntil("app") { shown(I18n.analyze) }
    }

    @Test
    fun openTabExtraOpensVerlauf() {
        onboarded()
        // The open_tab extra with value "verlauf" is put on the launch intent.
        launch { putExtra("open_tab", "verlauf") }
        // Requiring Analyze to be absent shows that the app opened Verlauf instead of the Scan
        // tab.
        idleUntil("verlauf") { shown(I18n.verlaufTitle) && !shown(I18n.analyze) }
    }

    @Test
    fun settingsLeadToTheSubscriptionHistory() {
        onboarded()
        launch()
        idleUntil("bar") { shown(I18n.navSettings) }
        compose.onNodeWithText(I18n.navSettings).performClick()
        // The row may lie below the 800dp window, so the test scrolls to it before clicking.
        compose.onNodeWithText(I18n.detailsAndHistory).performScrollTo().performClick()
        // The comparison uses the upper-cased form of usageHistory because that is the text the
        // test expects the history header to show.
        idleUntil("history") { shown(I18n.usageHistory.uppercase()) }
    }

    @Test
    fun storedLanguageAndALaterSwitchReachTheDrawnScreens() {
        onboarded { it.copy(lang = "en") }
        launch()
        // All four English labels must be shown at once: two from the Scan screen and two from the
        // navigation bar.
        idleUntil("english scan and bar") { listOf("Take photo", "Analyze", "Settings", "History").all(::shown) }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Display").performClick()
        // The Display row shows the current language inside a longer text, hence the substring
        // match.
        compose.onNodeWithText("English", substring = true).performClick()
        compose.onNodeWithText("Deutsch").performClick()
        idleUntil("german page and bar") {
            // The German content description on the open page, together with the German bar
            // labels, shows that both the page and the bar were redrawn after the switch.
            shown(hasContentDescription("Schließen")) && listOf("Anzeige", "Einstellungen", "Verlauf").all(::shown)
        }
    }
}
