package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew and maps every settings value to a pair.
 */
class UrlNightscoutFlow(private val source: Flow<CarbCamSettings>) : Flow<Pair<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Boolean>>) {
        source.collect(UrlNightscoutMapCollector(collector))
    }
}
