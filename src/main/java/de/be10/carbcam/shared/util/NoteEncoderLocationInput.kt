package de.be10.carbcam.shared.util

/**
 * Input data for location encoding.
 */
data class NoteEncoderLocationInput(
    val latitude: Double,
    val longitude: Double,
    val name: String? = null
)
