/*
 * Runs one refresh of the history screen: it loads the first 20 meals, then may start the
 * background full load and check the server's units. A forced refresh first clears the three
 * per-meal caches. Only a visible refresh shows loading, and the finally block always clears it. A
 * failed first load shows an error only on a visible refresh with configured settings, while a
 * failed units check is only logged. The full-load job is stored on the view model, so a new one
 * starts only when none is running.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.viewModelScope
import de.be10.carbcam.shared.util.SharedServerError
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Inner body of VerlaufViewModel.refresh(): phase 1 (first 20
 * meals) plus the follow-up units auto-detect fetch.
 */
internal suspend fun VerlaufViewModel.refreshJob(
    silent: Boolean,
    forceRefresh: Boolean,
) {
try {
            // A silent, unforced refresh waits for the scan to finish, while a forced or visible
            // refresh starts at once.
            if (silent && !forceRefresh) awaitScanIdle()
            // Force-Refresh: Caches invalidieren.
            if (forceRefresh) {
                mealBgCache.clear()
                mealMarkerCache.clear()
                mealBgAnalysisCache.clear()
            }
            if (!silent) {
                _state.update { it.copy(isLoading = true, error = null) }
            }
            runCatching {
                logRepository.track("verlauf.loadMeals.first20") {
                    nightscoutRepository.loadMeals(limit = 20)
                }
            }.onSuccess { initialMeals ->
                _state.update { it.copy(isLoading = false, error = null) }
                logRepository.info("Verlauf: Refresh OK (first 20)",
                    "${initialMeals.size} Mahlzeiten")
                // Phase 2 nur starten, wenn seit dem letzten vollständigen
                // Load genug Zeit vergangen ist ODER ein Force-Refresh
                // angefordert wurde.
                val shouldLoadRest =
                    forceRefresh || (System.currentTimeMillis() - lastFullLoadMs > fullLoadThrottleMs)
                // For example, with a 60000 ms throttle and a full load 30 s ago, the rest is
                // skipped unless the refresh is forced.
                if (shouldLoadRest) {
                    // A null or finished job gets a new launch, but a running one is kept, so a
                    // forced refresh does not restart a full load already in progress.
                    if (fullLoadJob?.isActive != true) {
                        fullLoadJob = viewModelScope.launch { refreshFullLoad() }
                    }
                }
                // Units-Auto-Detect. Manueller Force-Override schützt vor
                // Auto-Detect.
                settings.value?.let { current ->
                    if (current.isConfigured()) {
                        runCatching {
                            val detected = nightscoutRepository.fetchUnits()
                            // Settings are read again after the fetch, so the check uses the
                            // current value rather than the one captured before it.
                            val currentUnits = settings.value?.nsUnits
                            // Force-Override: if the user set the unit
                            // manually, do NOT auto-correct from the NS
                            // server.
                            val isForced = settings.value?.nsUnitsOverride == true
                            // A manual override blocks the change even when the detected unit
                            // differs.
                            if (detected != currentUnits && !isForced) {
                                settingsStore.update { it.copy(nsUnits = detected) }
                                logRepository.info(
                                    "Verlauf: Units auto-detect",
                                    "${currentUnits} -> $detected",
                                )
                            }
                        }
                            .onFailure { ex ->
                                logRepository.warn("Verlauf: Units-Fetch fehlgeschlagen",
                                    ex.message)
                            }
                    }
                }
            }.onFailure { ex ->
                logRepository.warn("Verlauf: Refresh fehlgeschlagen",
                    ex.message)
                _state.update {
                    val currentSettings = settings.value
                    // A silent refresh leaves the error unset.
                    it.copy(
                        isLoading = false,
                        error = if (!silent && currentSettings != null && currentSettings.isConfigured()) {
                            // The raw exception message is turned into a friendly text for the
                            // screen.
                            SharedServerError.nsFriendlyMessage(ex.message)
                        } else null,
                    )
                }
            }
        } finally {
            // This also runs when the coroutine is cancelled or something outside runCatching
            // throws, so loading is never left on.
            _state.update { it.copy(isLoading = false) }
        }
}
