package de.be10.carbcam.ui.scan

/** A place search result with its name, full description and coordinates. */
data class PoiResult(
    val name: String,
    val full: String,
    val lat: Double,
    val lng: Double,
)
