package de.be10.carbcam.ui.scan

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

/**
 * Centres the map on the selected search result at zoom level 18.
 */
private suspend fun animateToPoiResult(
    cameraPositionState: CameraPositionState,
    poi: PoiResult,
) {
    // This suspends while the camera moves. Zoom 18 replaces the current zoom level.
    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(LatLng(poi.lat, poi.lng), 18f),
    )
}
