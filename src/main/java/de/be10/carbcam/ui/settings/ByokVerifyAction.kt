/*
 * Verifies the key typed into the local field against the currently selected provider through the
 * app's analyze repository. It then writes one of three status strings into the shared byokTest
 * state for the UI to read.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Prüft den BYOK-Key gegen den aktiv gewählten Provider und schreibt das
 * Ergebnis ("valid", "invalid" oder "untestable") in [byokTest].
 */
internal class ByokVerifyAction(
    private val apiKeyCardCtx: Context,
    private val settings: CarbCamSettings,
    private val apiKeyLocal: MutableState<String>,
    private val byokTest: MutableState<String>,
) {
    @Suppress("RedundantSuspendModifier")
    suspend operator fun invoke(scope: CoroutineScope) {
        val appContext = apiKeyCardCtx.applicationContext
        // Requires the application object to be CarbCamApp, otherwise the cast throws.
        val repo = (appContext as CarbCamApp).container.analyzeRepository
        val result = repo.verifyByokKey(
            settings.aiProvider,
            apiKeyLocal.value,
        )
        // A null result maps to untestable.
        val mapped = when (result?.valid) {
            true  -> "valid"
            false -> "invalid"
            null  -> "untestable"
        }
        byokTest.value = mapped
    }
}
