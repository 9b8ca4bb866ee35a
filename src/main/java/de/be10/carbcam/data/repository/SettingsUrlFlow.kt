package de.be10.carbcam.data.repository

import de.be10.carbcam.data.prefs.CarbCamSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Bildet die Einstellungen auf die aktive Nightscout-URL ab: die effektive URL, wenn
 * [CarbCamSettings.useNightscout] an und Nightscout konfiguriert ist, sonst
 * [NightscoutRepository.LOCAL_NS_URL].
 */
internal class SettingsUrlFlow(
    private val flow: Flow<CarbCamSettings>,
    private val repository: NightscoutRepository,
) : Flow<String> {
    /**
     * One URL is emitted per settings emission, so unchanged settings can repeat the same URL.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SettingsUrlCollector(collector, repository))
    }
}
