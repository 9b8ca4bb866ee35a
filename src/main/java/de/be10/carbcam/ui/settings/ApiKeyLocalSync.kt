package de.be10.carbcam.ui.settings

import androidx.compose.runtime.MutableState
import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronisiert das lokale ApiKey-Textfeld mit dem persistierten Settings-Wert.
 */
internal class ApiKeyLocalSync(
    private val settings: CarbCamSettings,
    private val apiKeyTouched: MutableState<Boolean>,
    private val apiKeyLocal: MutableState<String>,
) {
    /**
     * The field is filled only while it has never been edited and is empty, so a persisted key
     * never overwrites user input, not even a field the user cleared.
     */
    @Suppress("RedundantSuspendModifier")
    suspend operator fun invoke(scope: CoroutineScope) {
        // Noch nie editiert + lokales Feld leer + persistierter Key vorhanden
        // → Feld initial füllen.
        if (!apiKeyTouched.value && apiKeyLocal.value.isEmpty() && settings.aiApiKey.isNotEmpty()) {
            apiKeyLocal.value = settings.aiApiKey
        }
    }
}
