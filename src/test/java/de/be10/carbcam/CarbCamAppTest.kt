/*
 * Checks two things the application object does on its own. First, the install id that ApiClient's
 * request context carries is derived from the container's settings. Second, the JVM-wide uncaught
 * exception handler counts crashes and switches on safe mode at the second one.
 */
package de.be10.carbcam

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarbCamAppTest {

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()

    @Test
    fun startBuildsTheContainerAndSetsTheRequestContext() = runBlocking {
        app.container.settingsStore.update { it.copy(useNightscout = false, nsUrl = "", localInstallToken = "tok-1") }
        // Runs the main looper's pending work, so the install id is compared only after the update
        // has had a chance to reach ApiClient.currentContext.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = app.container.settingsStore.data.first()
        assertEquals(InstallId.fromSettings(settings), ApiClient.currentContext!!.installId)
        assertEquals("local://carbcam", app.container.nightscoutRepository.LOCAL_NS_URL)
    }

    @Test
    fun twoCrashesInARowStartSafeModeUntilCleared() {
        // The handler is the whole JVM's, so a failure that an earlier test's leftover threads
        // report counts here too; the count starts from none.
        app.clearCrashLoop()
        // The handler comes from the JVM default; the !! throws if none is installed.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("kaputt 1"))
        // One crash alone is not enough to switch on safe mode.
        assertFalse(app.safeModeActive)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("kaputt 2"))
        assertTrue(app.safeModeActive)
        // The text kept for safe mode comes from the most recent crash, "kaputt 2".
        assertTrue(app.safeModeCrashText!!.contains("kaputt 2"))
        app.clearCrashLoop()
        assertFalse(app.safeModeActive)
    }
}
