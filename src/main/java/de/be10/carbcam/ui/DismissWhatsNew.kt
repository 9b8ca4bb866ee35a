package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.prefs.CarbCamSettings

/** "What's New"-Hinweis schließen: aktuelle Version als gesehen speichern. */
private suspend fun dismissWhatsNew(app: CarbCamApp, runtimeVersionName: String) {
    // copy keeps every other setting; only whatsNewSeenVersion changes.
    app.container.settingsStore.update { it.copy(whatsNewSeenVersion = runtimeVersionName) }
}
