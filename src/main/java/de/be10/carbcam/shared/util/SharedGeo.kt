/*
 * Computes the haversine great-circle distance between two degree-based latitude/longitude points
 * on a sphere of mean Earth radius.
 */
package de.be10.carbcam.shared.util

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle distance helpers.
 */
object SharedGeo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle distance in meters between two WGS84 points. */
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Degree differences are converted to radians; e.g. a 1° latitude step yields about
        // 111,195 m.
        val dLat = (lat2 - lat1) * PI / 180.0
        val dLng = (lng2 - lng1) * PI / 180.0
        val a = sin(dLat / 2).let { it * it } +
            cos(lat1 * PI / 180.0) * cos(lat2 * PI / 180.0) * sin(dLng / 2).let { it * it }
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EARTH_RADIUS_M * c
    }
}
