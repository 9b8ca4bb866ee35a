package de.be10.carbcam.data.repository

/** Location attached to a meal; [name] may be missing. */
data class CapturedLocation(
    val latitude: Double,
    val longitude: Double,
    val name: String?,
)
