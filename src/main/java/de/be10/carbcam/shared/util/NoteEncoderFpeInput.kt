/*
 * Pairs a carb amount with a delay value that defaults to 180 when omitted.
 */
package de.be10.carbcam.shared.util

data class NoteEncoderFpeInput(
    val carbsG: Int,
    val delayMin: Int = 180,
)
