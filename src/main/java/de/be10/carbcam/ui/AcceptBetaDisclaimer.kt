/*
 * Stores betaOk on a copy of the current settings, leaving other fields unchanged, then logs the
 * confirmation.
 */
package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp

/**
 * Beta-Disclaimer bestätigen.
 */
suspend fun acceptBetaDisclaimer(app: CarbCamApp) {
    app.container.settingsStore.update { it.copy(betaOk = true) }
    app.container.logRepository.info("App: Beta-Disclaimer bestätigt")
}
