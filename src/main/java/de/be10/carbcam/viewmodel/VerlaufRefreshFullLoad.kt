package de.be10.carbcam.viewmodel

/**
 * Phase 2 of VerlaufViewModel.refresh(): wait until no scan is running,
 * then load the rest of the Nightscout meals in the background.
 */
internal suspend fun VerlaufViewModel.refreshFullLoad() {
        // Waits even on a force refresh, unlike phase 1.
        awaitScanIdle()
        // lastFullLoadMs changes only on success, so after a failure the throttle does not delay
        // the next attempt.
        runCatching {
            logRepository.track("verlauf.loadMeals.rest") {
                nightscoutRepository.loadMeals(limit = 2000)
            }
        }.onSuccess { fullMeals ->
            lastFullLoadMs = System.currentTimeMillis()
            logRepository.info("Verlauf: Refresh OK (full)",
                "${fullMeals.size} Mahlzeiten")
            checkNearbyMeals(_state.value.meals)
        }.onFailure { ex ->
            // Phase-2-Fehler nur als Log, nicht UI — Phase 1 hat
            // bereits den Kernteil geladen.
            logRepository.warn("Verlauf: Hintergrund-Load fehlgeschlagen",
                ex.message)
        }
}
