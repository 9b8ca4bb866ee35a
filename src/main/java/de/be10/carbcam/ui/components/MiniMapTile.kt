/*
 * Shows a full-width Google map of fixed height, centred on the given coordinates with a green
 * marker, and passes taps to onClick. When not interactive, all gestures are off and a tap on the
 * map surface is caught both by a clickable modifier and by onMapClick. When interactive, scroll
 * and zoom gestures work within fixed zoom bounds, and only marker taps reach onClick. The camera
 * state is remembered once, so later changes to lat, lng or zoom move the marker but not the
 * camera.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState

/**
 * Kompakte Mini-Karte (Google Maps) mit einem grünen Standard-Pin an der übergebenen
 * Position — standardmäßig nicht interaktiv.
 *
 * `interactive = true`: Zoom/Scroll einschalten und den Tap auf die Karte nicht mehr
 * selbst abfangen.
 */
@Composable
internal fun MiniMapTile(
    lat: Double,
    lng: Double,
    modifier: Modifier = Modifier,
    height: Dp = 100.dp,
    zoom: Float = 16f,
    interactive: Boolean = false,
    markerTitle: String? = null,
    /**
     * Feuert, wenn der Nutzer auf die (nicht interaktive) Karte oder auf den Marker tippt.
     *
     * `clickable(indication = null)` statt der Standard-Ripple.
     */
    onClick: () -> Unit = {},
) {
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(lat, lng), zoom)
    }
    val mapModifier = modifier
        .fillMaxWidth()
        .height(height)
        .then(
            if (interactive) {
                // An empty Modifier adds no click handling, so touches go to the map's own scroll
                // and zoom gestures.
                Modifier
            } else {
                // This remember call sits inside the branch, so switching interactive back and
                // forth creates a new interaction source.
                val clickInteractionSource = remember { MutableInteractionSource() }
                Modifier.clickable(
                    interactionSource = clickInteractionSource,
                    indication = null,
                    onClick = onClick,
                )
            },
        )

    // The interactive check keeps plain map taps from firing onClick while the user is panning or
    // zooming.
    GoogleMap(
        modifier = mapModifier,
        cameraPositionState = cameraPositionState,
        onMapClick = { if (!interactive) onClick() },
        properties = if (interactive) {
            // Zoom is kept between 4 and 21 while gestures are on; the default properties leave
            // zoom unbounded.
            MapProperties(maxZoomPreference = 21f, minZoomPreference = 4f)
        } else {
            MapProperties()
        },
        uiSettings = MapUiSettings(
            compassEnabled = false,
            mapToolbarEnabled = false,
            myLocationButtonEnabled = false,
            rotationGesturesEnabled = false,
            scrollGesturesEnabled = interactive,
            tiltGesturesEnabled = false,
            zoomControlsEnabled = false,
            zoomGesturesEnabled = interactive,
        ),
    ) {
        // The marker is rebuilt with the current lat and lng on each recomposition, unlike the
        // remembered camera.
        Marker(
            state = MarkerState(position = LatLng(lat, lng)),
            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
            title = markerTitle,
            onClick = {
                // Marker-Tap konsumieren (return true), damit Google Maps kein
                // Standard-Infofenster anzeigt.
                onClick()
                true
            },
        )
    }
}
