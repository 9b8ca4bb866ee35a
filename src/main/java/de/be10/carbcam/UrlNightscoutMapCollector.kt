package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

/** Collector-Adapter für `map { settings -> settings.effectiveUrl to settings.useNightscout }`. */
class UrlNightscoutMapCollector(
    private val collector: FlowCollector<Pair<String, Boolean>>,
) : FlowCollector<CarbCamSettings> {
    override suspend fun emit(value: CarbCamSettings) {
        // Forwards every settings emission, even when URL and flag are unchanged.
        collector.emit(value.effectiveUrl to value.useNightscout)
    }
}
