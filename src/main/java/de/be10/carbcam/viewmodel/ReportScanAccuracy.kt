package de.be10.carbcam.viewmodel

import de.be10.carbcam.viewmodel.ScanViewModel.ScanUiState

/**
 * Meldet KI-Carbs und finale Carbs samt verwendetem Modell/Provider zur
 * Genauigkeitsauswertung. Telemetrie: jeder Fehler wird geschluckt.
 */
internal suspend fun ScanViewModel.reportScanAccuracy(st: ScanUiState, finalCarbs: Int) {
    // Any exception is dropped here and never reaches the caller.
    runCatching {
        analyzeRepository.reportAccuracy(st.usedModel, st.usedProvider, st.aiCarbs, finalCarbs)
    }
}
