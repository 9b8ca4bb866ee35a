// Plain stand-in for the Google Maps SDK camera updates the app calls (see model/Model.kt).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/** Moves the camera to [target], keeping the zoom when [zoom] is null. */
class CameraUpdate internal constructor(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(target: LatLng) = CameraUpdate(target, null)

    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(target, zoom)
}
