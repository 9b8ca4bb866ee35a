/*
 * Immutable value record for one carbohydrate entry at a timestamp in milliseconds.
 */
package de.be10.carbcam.shared.util

data class CarbMarker(val timeMs: Long, val carbs: Double, val isCarbCam: Boolean, val relMinutes: Float)
