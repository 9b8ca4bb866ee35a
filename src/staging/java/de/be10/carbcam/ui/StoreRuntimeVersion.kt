/*
 * Saves the given version name and marks a reload as pending, both in one settings update.
 */
package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp

/**
 * Runtime-Version speichern und ein Neuladen vormerken.
 */
suspend fun storeRuntimeVersion(app: CarbCamApp, versionName: String) {
    app.container.settingsStore.update {
        it.copy(
            runtimeVersionName = versionName,
            runtimeReloadPending = true
        )
    }
}
