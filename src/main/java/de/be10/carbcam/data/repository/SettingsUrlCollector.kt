/*
 * Maps each settings value to the active Nightscout URL and forwards it to the wrapped collector.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.prefs.CarbCamSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsUrlCollector(
    private val collector: FlowCollector<String>,
    private val repository: NightscoutRepository,
) : FlowCollector<CarbCamSettings> {
    override suspend fun emit(value: CarbCamSettings) {
        collector.emit(
            if (value.useNightscout && value.isNsConfigured()) value.effectiveUrl else repository.LOCAL_NS_URL
        )
    }
}
