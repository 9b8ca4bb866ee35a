package de.be10.carbcam.ui.scan

import android.content.Context
import android.location.Geocoder
import de.be10.carbcam.shared.util.userAgentHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

// Reverse geocoding helper for the POI search dialog: turns coordinates into a readable
// place name, trying Nominatim first, then the platform Geocoder, then the raw coordinates.

private suspend fun geocode(context: Context, lat: Double, lng: Double): String {
    return withContext(Dispatchers.IO) {
        // Any failure yields null: a timeout, HTTP error or bad JSON. A blank result also falls
        // through to the Geocoder.
        runCatching {
            val url = URL(
                "https://nominatim.openstreetmap.org/reverse?format=json&lat=$lat&lon=$lng&zoom=18&addressdetails=1"
            )
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", userAgentHeader("Android", "5.3.44-debug"))
            // The 3-second connect and read limits cap the wait before falling back.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            val text = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val json = JSONObject(text)
            val name = json.optString("name", "")
            val addr = json.optJSONObject("address")
            val road = addr?.optString("road", "") ?: ""
            val houseNo = addr?.optString("house_number", "") ?: ""
            // City falls back to town, then village, then an empty string.
            val city = addr?.optString("city", addr?.optString("town", addr?.optString("village", "") ?: "") ?: "") ?: ""
            when {
                // Road is dropped when it equals the name, so the result never reads as "X, X".
                name.isNotBlank() -> listOfNotNull(name, road.takeIf { it.isNotBlank() && it != name }, city.takeIf { it.isNotBlank() }).joinToString(", ")
                else -> listOfNotNull(road.takeIf { it.isNotBlank() }, houseNo.takeIf { it.isNotBlank() }, city.takeIf { it.isNotBlank() }).joinToString(", ")
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: runCatching {
            @Suppress("DEPRECATION")
            val list = Geocoder(context, Locale.getDefault())
                .getFromLocation(lat, lng, 1)
            // An empty list gives null. That ends in the raw coordinates, e.g. "52.52000,
            // 13.40500".
            list?.firstOrNull()?.let { addr ->
                listOfNotNull(
                    addr.featureName,
                    addr.thoroughfare?.takeIf { it != addr.featureName },
                    addr.subThoroughfare,
                    addr.locality
                ).joinToString(", ").ifEmpty { addr.getAddressLine(0) }
            }
        }.getOrNull()
        ?: "%.5f, %.5f".format(lat, lng)
    }
}
