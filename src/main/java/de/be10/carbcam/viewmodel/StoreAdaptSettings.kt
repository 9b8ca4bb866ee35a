/*
 * Saves the new preAdaptState into settings; any failure is caught and discarded.
 */
package de.be10.carbcam.viewmodel

internal suspend fun ScanViewModel.storeAdaptSettings(newAdapt: String) {
    runCatching {
        settingsStore.update { it.copy(preAdaptState = newAdapt) }
    }
}
