/*
 * Checks that the analytics and crash wrappers pass consent through to the Firebase collection
 * flags, and that analytics events are dropped while consent is off. With consent on, the expected
 * event parameters show how values get rewritten: they are trimmed, lowercased and have
 * non-alphanumerics replaced by underscores, blank values become "unknown", and null parameters
 * are left out. Each test ends by withdrawing consent, so later code starts without it.
 */
package de.be10.carbcam.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against the local Firebase stand-in of stubs/firebase, which records events in memory. */
@RunWith(RobolectricTestRunner::class)
class CarbCamAnalyticsTest {

    @Test
    fun eventsAreSentOnlyWithConsentAndSanitized() {
        val fa = Firebase.analytics
        // Clears anything recorded earlier, so the event list below holds only this test's events.
        fa.clearRecorded()
        CarbCamAnalytics.init(ApplicationProvider.getApplicationContext<Application>())
        CarbCamAnalytics.setConsent(false)
        assertFalse(fa.collectionEnabled)

        CarbCamAnalytics.logMealSaved("local")
        assertTrue(fa.events.isEmpty())

        CarbCamAnalytics.setConsent(true)
        assertTrue(fa.collectionEnabled)
        // The value " Nightscout-Upload! " is trimmed and lowercased, and both "-" and "!" become
        // "_", giving "nightscout_upload_".
        CarbCamAnalytics.logMealSaved(" Nightscout-Upload! ")
        CarbCamAnalytics.logPurchaseCompleted("pack25", null)
        CarbCamAnalytics.logScanCompleted("  ", success = true)

        val events = fa.events
        // The events are compared as a list, so they must appear in the order they were logged.
        assertEquals(listOf("meal_saved", "purchase_completed", "scan_completed"), events.map { it.name })
        assertEquals(mapOf("target" to "nightscout_upload_"), events[0].params)
        assertEquals(mapOf("product_id" to "pack25"), events[1].params)
        // The success flag is recorded as the string "true", not as a boolean.
        assertEquals(mapOf("provider" to "unknown", "success" to "true"), events[2].params)
        CarbCamAnalytics.setConsent(false)
    }

    @Test
    fun crashCollectionFollowsConsent() {
        CarbCamCrash.init()
        CarbCamCrash.setConsent(false)
        assertFalse(FirebaseCrashlytics.getInstance().collectionEnabled)
        CarbCamCrash.setConsent(true)
        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled)
        CarbCamCrash.setConsent(false)
    }
}
