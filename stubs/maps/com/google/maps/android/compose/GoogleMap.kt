// Plain stand-in for the maps-compose members the app calls. The real map renders tiles through
// Play services; this one draws a flat panel with the camera's centre and one tappable row per
// marker, so the screens around it run and can be tested. Only the members the app uses.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PointOfInterest

/**
 * Camera state is plain Compose state; move and animate both replace the position at once, whereas
 * maps-compose animates the camera.
 */
class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)) {
    var position: CameraPosition by mutableStateOf(position)

    /** Camera moves here are immediate, so the camera never is in motion. */
    val isMoving: Boolean get() = false

    fun move(update: CameraUpdate) {
        position = CameraPosition(update.target, update.zoom ?: position.zoom)
    }

    suspend fun animate(update: CameraUpdate, durationMs: Int = Int.MAX_VALUE) = move(update)
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

data class MapProperties(
    val isMyLocationEnabled: Boolean = false,
    val maxZoomPreference: Float = 21f,
    val minZoomPreference: Float = 3f,
)

data class MapUiSettings(
    val compassEnabled: Boolean = true,
    val mapToolbarEnabled: Boolean = true,
    val myLocationButtonEnabled: Boolean = true,
    val rotationGesturesEnabled: Boolean = true,
    val scrollGesturesEnabled: Boolean = true,
    val tiltGesturesEnabled: Boolean = true,
    val zoomControlsEnabled: Boolean = true,
    val zoomGesturesEnabled: Boolean = true,
)

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position: LatLng by mutableStateOf(position)
}

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapClick: ((LatLng) -> Unit)? = null,
    onPOIClick: ((PointOfInterest) -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    val target = cameraPositionState.position.target
    // Any tap reports the camera centre, not the tapped point as on the real map; properties,
    // uiSettings and onPOIClick go unused.
    val tap = if (onMapClick != null) Modifier.clickable { onMapClick(target) } else Modifier
    Box(modifier.background(Color(0xFFDDE8D8)).then(tap)) {
        Column(Modifier.padding(8.dp)) {
            Text("%.5f, %.5f".format(target.latitude, target.longitude), color = Color(0xFF1F2D1A))
            content()
        }
    }
}

@Composable
fun Marker(
    state: MarkerState,
    title: String? = null,
    icon: BitmapDescriptor? = null,
    onClick: (com.google.android.gms.maps.model.Marker) -> Boolean = { false },
) {
    val marker = com.google.android.gms.maps.model.Marker(state.position, title)
    // Unlike the real marker, icon is ignored and onClick's result changes nothing.
    Text(
        "\u25CF " + (title ?: "%.5f, %.5f".format(state.position.latitude, state.position.longitude)),
        color = Color(0xFF1F2D1A),
        modifier = Modifier.clickable { onClick(marker) },
    )
}
