/*
 * Each step runs only when its input is non-null: localNsId enables the push, oldEditId the soft
 * delete, and notesForPush the carb correction.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.viewmodel.ScanViewModel.ScanUiState

/**
 * Push-dirty + Soft-Delete-Replace + Carb-Korrektur-Sync zur Nightscout-Instanz.
 * Jeder Schritt laeuft unabhaengig, Fehler werden ignoriert.
 */
internal suspend fun ScanViewModel.syncNightscout(
    oldEditId: String?,
    localNsId: String?,
    st: ScanUiState,
    notesForPush: String?,
) {
    runCatching {
        localNsId?.let {
            // The notes pushed here are the same text later sent as the carb correction.
            nightscoutRepository.pushDirtyToNs(
                localNsId = it,
                createdAtMs = st.mealTimeMs,
                notes = notesForPush,
            )
        }
    }
    if (oldEditId != null) {
        runCatching { nightscoutRepository.pushPendingSoftDelete(oldEditId) }
    }
    // Null notes skip the correction step.
    notesForPush?.let { runCatching { nightscoutRepository.syncCarbCorrection(st.mealTimeMs, it) } }
}
