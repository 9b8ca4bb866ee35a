/*
 * Renders ScanScreen with a VerlaufViewModel and Nightscout settings, enters "200 g Reis" and
 * analyses it. It then checks two follow-ups on the result: picking a place through the POI
 * search, and sending the saved carbs to an AAPS activity registered in the shadow package
 * manager. Each waiting step polls the Compose tree with idleUntil.
 */
package de.be10.carbcam.ui.scan

import de.be10.carbcam.idleUntil
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.ui.theme.CarbCamTheme
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The scan screen's place and AAPS parts, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {

    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null
    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()

    @After
    fun destroy() { activity?.pause()?.stop()?.destroy() }

    private fun analysedOnScreen() {
        // Nightscout v1 with a secret, so analysing and saving reach the configured server.
        runBlocking { app.container.settingsStore.update { it.copy(useTenBe = false, nsUrl = "https://nightscout.example", apiSecret = "carbcam-stub-secret", nsApiVersion = "v1", useNightscout = true) } }
        val verlaufVm = VerlaufViewModel.factory.create(
            VerlaufViewModel::class.java,
            MutableCreationExtras().apply { this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = app },
        )
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { CarbCamTheme { ScanScreen({}, verlaufVm) } }
        // onNode needs exactly one match, so the screen must show a single editable field at this
        // point.
        compose.onNode(hasSetTextAction()).performTextInput("200 g Reis")
        compose.onNodeWithText(I18n.analyze).performClick()
        // The save button appears only when the analysis result is shown.
        idleUntil("result") { compose.onAllNodes(hasText(I18n.save)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp") // the dialog's buttons sit below its 280 dp map
    fun thePlacePickedInThePoiSearchIsTheMealsPlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // GPS is enabled with a last known fix, so the place search has a position to start from.
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.13743; longitude = 11.57549; time = System.currentTimeMillis()
            })
        }
        analysedOnScreen()
        // The search button may lie below the visible area, so it is scrolled into view first.
        compose.onNodeWithText(I18n.search).performScrollTo().performClick()
        // Requiring a click action picks the apply button and not other text that reads the same.
        val apply = hasText(I18n.apply) and hasClickAction()
        // The apply button appears only after the address lookup has finished.
        idleUntil("address") { compose.onAllNodes(apply).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(apply).performClick()
        // The "don't save location" option shows once the meal holds a place.
        idleUntil("place set") { compose.onAllNodes(hasText(I18n.locationDontSave)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savedCarbsAreSentToAaps() {
        val pkg = "info.nightscout.androidaps"
        val action = "info.nightscout.androidaps.action.OPEN_BOLUS_WIZARD"
        val component = ComponentName(pkg, "$pkg.BolusWizardActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            // Registers the activity the same way as AapsBridgeTest, so AapsBridge can find it.
            addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        analysedOnScreen()
        compose.onNodeWithText(I18n.save).performScrollTo().performClick()
        // The expected button names 56 g, the carbs the analysis of "200 g Reis" gives here, and
        // the label "AAPS".
        val send = hasText(I18n.loopAppSendCarbs(56, "AAPS"))
        idleUntil("saved") { compose.onAllNodes(send).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(send).performClick()

        val sent = shadowOf(app).nextStartedActivity
        assertEquals(action, sent.action)
        // The carbs extra carries the analysed 56 g.
        assertEquals(56, sent.getIntExtra("carbs", -1))
    }
}
