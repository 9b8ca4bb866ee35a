package de.be10.carbcam.shared.util

/** Temp-Basal-Balken im Chart: Zeitraum, Prozentwert und absolute Änderung. */
data class TbrMarker(
    val startMs: Long,
    val endMs: Long,
    val percent: Int?,
    val absolute: Double,
    /** Relative Minuten für die Position auf der Chart-Achse. */
    val relMinutesStart: Float,
    val relMinutesEnd: Float,
)
