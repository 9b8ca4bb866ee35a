// Plain stand-in for the Google Maps SDK model types the app calls (the real SDK needs Play
// services and renders tiles, neither of which exists here). Only the members the app uses.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

data class PointOfInterest(val latLng: LatLng, val placeId: String, val name: String)

/** A marker colour, kept as its hue. */
class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_GREEN = 120f

    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

/** The marker a tap handler is given. */
class Marker(val position: LatLng, val title: String?)
