/*
 * Checks how AapsBridge finds an installed app that handles the bolus wizard action and the
 * explicit intent it then starts. installWizard registers a matching activity in Robolectric's
 * shadow package manager. The started intent is then read back from the shadow application.
 */
package de.be10.carbcam.integration

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AapsBridgeTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * installWizard registers its filter for exactly this action, so AapsBridge's lookup must use
     * the same string.
     */
    private val action = "info.nightscout.androidaps.action.OPEN_BOLUS_WIZARD"

    private fun installWizard(pkg: String) {
        val spm = shadowOf(app.packageManager)
        val component = ComponentName(pkg, "$pkg.BolusWizardActivity")
        spm.addActivityIfNotPresent(component)
        // The default category lets the filter match resolution that only accepts default
        // activities, as startActivity does.
        spm.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun noAapsInstalledOpensNothing() {
        // With nothing registered, lookup gives null, openBolusWizard returns false without
        // starting anything, and the label falls back to "AAPS".
        assertNull(AapsBridge.findInstalledPackage(app))
        assertFalse(AapsBridge.openBolusWizard(app, 42, "Pasta"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("AAPS", AapsBridge.detectInstalledLabel(app))
    }

    @Test
    fun sendsExplicitIntentToTheFoundPackage() {
        // Registering the client package shows that lookup finds this package name as well.
        installWizard("info.nightscout.aapsclient")
        assertEquals("info.nightscout.aapsclient", AapsBridge.findInstalledPackage(app))

        assertTrue(AapsBridge.openBolusWizard(app, 42, "Pasta"))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(action, sent.action)
        // Setting the package makes the intent explicit, so only the found app can receive it.
        assertEquals("info.nightscout.aapsclient", sent.`package`)
        assertEquals(42, sent.getIntExtra("carbs", -1))
        // The meal name is prefixed with "CarbCam: " in the notes extra.
        assertEquals("CarbCam: Pasta", sent.getStringExtra("notes"))
        assertEquals("carbcam", sent.getStringExtra("source"))
        // The intent is started from the application context, not an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue(sent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
