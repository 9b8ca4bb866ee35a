package de.be10.carbcam

import kotlinx.coroutines.delay

/**
 * Stellt Käufe über Play wieder her und lädt den Abo-Status vom Backend.
 * Fehler der einzelnen Aufrufe werden ignoriert.
 */
internal suspend fun refreshSubscription(app: CarbCamApp) {
    // Erst Play-Käufe wiederherstellen, dann Backend-Status laden.
    runCatching { app.container.billingManager.restore() }
    // Each call fails independently; a failed restore still lets both status loads run.
    runCatching { app.container.subscriptionRepository.refreshStatus() }

    // Nach 4 Sekunden den Status ein zweites Mal laden.
    delay(4_000)
    runCatching { app.container.subscriptionRepository.refreshStatus() }
}
