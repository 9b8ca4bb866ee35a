package de.be10.carbcam

import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Setzt bei jeder Settings-Änderung Install-ID und Basis-URL als aktuellen
 * Request-Kontext des [ApiClient].
 */
object ApiContextCollector : FlowCollector<CarbCamSettings> {
    /**
     * Replaces the whole context on each emission, so install ID and URL always come from one
     * settings snapshot.
     */
    override suspend fun emit(value: CarbCamSettings) {
        ApiClient.currentContext =
            ApiClient.RequestContext(InstallId.fromSettings(value), value.effectiveUrl)
    }
}
