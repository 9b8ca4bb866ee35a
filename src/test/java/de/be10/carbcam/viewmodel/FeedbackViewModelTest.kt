/*
 * Builds FeedbackViewModel from the app container's parts, the same way the app does. It checks
 * that general feedback with neither text nor photo is rejected with I18n.feedbackNeedTextOrPhoto.
 * It then checks that a note gets sent, which yields a justSentId, clears the error and empties
 * the form's note.
 */
package de.be10.carbcam.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.I18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** General feedback, wired as the app wires it, sent to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackViewModelTest {

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    private val vm = FeedbackViewModel(
        feedbackRepository = c.feedbackRepository,
        settingsStore = c.settingsStore,
        currentScanState = c.currentScanState,
        mealActionBus = c.mealActionBus,
        logRepository = c.logRepository,
        photoRepository = c.photoRepository,
        feedbackTabSignal = c.feedbackTabSignal,
        settingsTabDoubleTapSignal = c.settingsTabDoubleTapSignal,
    )

    @Test
    fun generalFeedbackNeedsTextAndIsSent() {
        vm.startGeneralFeedback()
        vm.send(withPhoto = false)
        // The first send has no note and withPhoto is false, so the error must already be set when
        // send returns, without any looper draining.
        assertEquals(I18n.feedbackNeedTextOrPhoto, vm.state.value.error)

        vm.setNote("Die Portion Reis war zu klein geschätzt")
        vm.send(withPhoto = false)
        // Runs up to 200 rounds of draining the main looper. The 50 ms sleep is taken only while
        // justSentId is still null, so the waiting stays around 10 s at most.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (vm.state.value.justSentId != null) return@repeat
            Thread.sleep(50)
        }
        assertNotNull(vm.state.value.justSentId)
        assertNull(vm.state.value.error)
        assertEquals("", vm.state.value.form.note)
    }
}
