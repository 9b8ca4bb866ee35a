package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.util.SharedI18n

/**
 * Setzt die UI-Sprache, persistiert sie und merkt die Sprachwahl als erledigt vor.
 */
suspend fun setLanguage(app: CarbCamApp, picked: String) {
    app.container.settingsStore.update { it.copy(lang = picked, languagePicked = true) }
    // Applied only after the store update, so the UI language never changes without the stored
    // choice.
    SharedI18n.lang = picked
    app.container.logRepository.info("App: Sprache gewaehlt", picked)
}
