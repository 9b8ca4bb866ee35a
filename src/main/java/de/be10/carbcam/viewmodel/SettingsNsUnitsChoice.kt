/*
 * Maps a units choice onto the settings repository asynchronously: "mg" or "mmol" sets an
 * override, and "auto" clears it.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SettingsViewModel.setNsUnitsChoice(choice: String) {
    viewModelScope.launch {
        val repo = settingsRepository
        // Any other string matches no branch and changes nothing.
        when (choice) {
            "mg" -> repo.setNsUnitsOverride(true, "mg")
            "mmol" -> repo.setNsUnitsOverride(true, "mmol")
            "auto" -> repo.setNsUnitsOverride(false)
        }
    }
}
