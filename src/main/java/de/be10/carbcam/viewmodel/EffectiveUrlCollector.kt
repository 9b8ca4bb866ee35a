package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.prefs.CarbCamSettings

import kotlinx.coroutines.flow.FlowCollector

/** Remembers the last effective URL; on change → log and full resync. */
internal class EffectiveUrlCollector(
    private val viewModel: VerlaufViewModel,
) : FlowCollector<CarbCamSettings> {
    private var lastEffectiveUrl: String? = null

    override suspend fun emit(s: CarbCamSettings) {
        val cur = s.effectiveUrl.ifBlank { null }
        val previous = lastEffectiveUrl
        // Stays unset while the URL is blank; the first non-blank URL is stored without a resync.
        if (previous == null) {
            lastEffectiveUrl = cur
            // First emit — nothing to log.
        } else if (cur != null && cur != previous) {
            // A URL turning blank is ignored, so the last non-blank URL is kept.
            lastEffectiveUrl = cur
            viewModel.logRepository.info("Verlauf: NS-URL geaendert", "force full resync")
            // URL changed: force a full resync.
            viewModel.refresh(false, true)
        }
    }
}
