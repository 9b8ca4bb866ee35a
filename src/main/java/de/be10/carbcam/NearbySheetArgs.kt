package de.be10.carbcam

/**
 * Arguments for the nearby sheet: optional coordinates.
 */
data class NearbySheetArgs(
    val coords: Pair<Double, Double>?,
)
