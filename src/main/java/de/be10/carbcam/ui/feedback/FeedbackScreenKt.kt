package de.be10.carbcam.ui.feedback

import androidx.compose.runtime.MutableState

// Helpers of the food correction row that read and write the correction text field
// and pass its edits on to the caller.

private fun correctionValue(corrLocal: MutableState<String>): String = corrLocal.value

private fun setCorrectionValue(corrLocal: MutableState<String>, s: String) = run { corrLocal.value = s }

/**
 * Stores the edit locally before notifying, so the field shows it even if the caller ignores it.
 */
private fun onCorrectionEdited(onCorrection: (String) -> Unit, corrLocal: MutableState<String>, it: String) = run {
    setCorrectionValue(corrLocal, it)
    onCorrection(it)
}
