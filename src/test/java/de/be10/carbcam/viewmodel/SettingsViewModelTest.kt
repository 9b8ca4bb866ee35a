/*
 * Runs the connection test of SettingsViewModel after writing a Nightscout URL and a secret to the
 * settings. The correct secret must give a Success with "mg" units and write access, while a wrong
 * secret must give an Error. runTest drives the main looper itself, because the result arrives
 * later in testState.
 */
package de.be10.carbcam.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.CarbCamApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen's connection test, wired as the app wires it, against the Nightscout stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    private val app: CarbCamApp = ApplicationProvider.getApplicationContext()
    private val vm = SettingsViewModel(app.container.settingsRepository, app.container.nightscoutRepository)

    private fun runTest(secret: String): SettingsViewModel.TestState {
        runBlocking {
            app.container.settingsStore.update {
                it.copy(useTenBe = false, nsUrl = "https://nightscout.example", apiSecret = secret, useNightscout = true)
            }
        }
        vm.runConnectionTest()
        // Runs up to 200 rounds of 50 ms, about 10 s. The first state that is neither Loading nor
        // Idle is returned. If no such state appears, the final state is returned as is, and the
        // cast or the is-check at the call site then fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.testState.value
            if (state !is SettingsViewModel.TestState.Loading && state !is SettingsViewModel.TestState.Idle) return state
            Thread.sleep(50)
        }
        return vm.testState.value
    }

    @Test
    fun connectionTestReportsUnitsAndWriteOrTheError() {
        val ok = runTest("carbcam-stub-secret") as SettingsViewModel.TestState.Success
        assertEquals("mg", ok.units)
        assertTrue(ok.write)
        // The second run reuses the same vm, so its Error has to replace the earlier Success.
        assertTrue(runTest("falsch") is SettingsViewModel.TestState.Error)
    }
}
