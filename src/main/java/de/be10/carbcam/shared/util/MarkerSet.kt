/*
 * Groups the bolus, extra-carb and tbr marker lists into one value with structural equality.
 */
package de.be10.carbcam.shared.util

data class MarkerSet(
    val boluses: List<BolusMarker>,
    val carbsExtra: List<CarbMarker>,
    val tbrs: List<TbrMarker>,
)
