package de.be10.carbcam.ui.scan

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.PointOfInterest
import com.google.maps.android.compose.CameraPositionState

/**
 * Centres the map on the selected POI at zoom level 18.
 */
private suspend fun animateToPointOfInterest(
    cameraPositionState: CameraPositionState,
    poi: PointOfInterest,
) {
    // This suspends while the camera moves. Zoom 18 replaces the current zoom level.
    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(poi.latLng, 18f),
    )
}
