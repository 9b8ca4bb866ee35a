package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp

/**
 * Nightscout-Setup überspringen.
 * Setzt `nsSetupShown`=true, ohne nsToken/nsUrl zu ändern,
 * und protokolliert den Vorgang.
 */
suspend fun skipNightscoutSetup(app: CarbCamApp) {
    // useNightscout, nsUrl and apiSecret keep their stored values; only the done flag changes.
    app.container.settingsStore.update { it.copy(nsSetupShown = true) }
    app.container.logRepository.info("NS: Setup übersprungen")
}
