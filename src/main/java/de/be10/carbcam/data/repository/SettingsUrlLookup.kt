package de.be10.carbcam.data.repository

import de.be10.carbcam.data.prefs.CarbCamSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

// Waits for the first settings that have a non-blank effective URL.
private class SettingsUrlLookup(
    private val repository: AnalyzeRepository
) {
    /**
     * Suspends until an emitted settings value has a non-blank effectiveUrl, then returns that
     * value.
     */
    suspend operator fun invoke(scope: CoroutineScope): CarbCamSettings =
        repository.settingsStore.data
            .filter { it.effectiveUrl.isNotBlank() }
            .first()
}
