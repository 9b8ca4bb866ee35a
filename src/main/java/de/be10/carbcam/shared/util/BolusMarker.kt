package de.be10.carbcam.shared.util

/** An insulin bolus marker. */
data class BolusMarker(val timeMs: Long, val insulin: Double, val isSMB: Boolean, val relMinutes: Float)
