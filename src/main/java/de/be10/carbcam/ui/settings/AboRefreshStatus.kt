package de.be10.carbcam.ui.settings

import de.be10.carbcam.CarbCamApp

/**
 * Refreshes the subscription status; any failure is swallowed.
 */
internal suspend fun refreshAboStatus(app: CarbCamApp) {
    // Catching Throwable rather than Exception means even errors never reach the caller.
    try {
        app.container.subscriptionRepository.refreshStatus()
    } catch (_: Throwable) {
        // Failures are ignored; the status simply stays as it was.
    }
}
