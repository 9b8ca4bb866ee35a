/*
 * Turns a latitude/longitude pair into a Place on the IO dispatcher. reverseGeocode checks the
 * input, tries nominatim(), and calls platform() only if that throws or gives null. Both builders
 * assemble a label of up to three comma-joined parts: a name or point of interest, then street
 * with house number, then city. Each builder falls back to a full address string of its own. The
 * HTTP path uses the companion's client, which is built once on first use.
 */
package de.be10.carbcam.data.geo

import android.content.Context
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.shared.util.userAgentHeader
import de.be10.carbcam.util.AppVersion
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The app's reverse geocoder: coordinates to a short place label. It asks OpenStreetMap's
 * Nominatim first and falls back to the platform's [android.location.Geocoder]. Every failure
 * (network, HTTP status, bad JSON, no result) ends in the next step, and finally in null.
 */
class Geocoder(private val context: Context) {

    /** [displayName] is a compact one-line label, e.g. "Vogelpark, Dorfstraße 12, Walsrode". */
    data class Place(val displayName: String, val latitude: Double, val longitude: Double)

    suspend fun reverseGeocode(lat: Double, lng: Double): Place? = withContext(Dispatchers.IO) {
        /**
         * NaN or infinite coordinates return null before any network or platform call.
         */
        if (!lat.isFinite() || !lng.isFinite()) return@withContext null
        /**
         * runCatching turns any exception, such as a network or JSON error, into null, so the
         * platform lookup runs next.
         */
        val label = runCatching { nominatim(lat, lng) }.getOrNull()
            ?: runCatching { platform(lat, lng) }.getOrNull()
        /**
         * A blank label from either source counts as no result.
         */
        label?.takeIf { it.isNotBlank() }?.let { Place(it, lat, lng) }
    }

    private fun nominatim(lat: Double, lng: Double): String? {
        // accept-language takes the device locale's language code, so labels follow the user's
        // language where the service has one.
        val url = NOMINATIM_REVERSE.toHttpUrl().newBuilder()
            .addQueryParameter("format", "json")
            .addQueryParameter("lat", lat.toString())
            .addQueryParameter("lon", lng.toString())
            .addQueryParameter("zoom", "18")
            .addQueryParameter("addressdetails", "1")
            .addQueryParameter("accept-language", Locale.getDefault().language)
            .build()
        val request = okhttp3.Request.Builder()
            .url(url)
            .header("User-Agent", userAgentHeader("Android", AppVersion.current))
            .get()
            .build()
        // execute blocks, which is why the work sits inside withContext(IO); use closes the
        // response, and the return inside it leaves nominatim with null on a non-success status.
        val text = client.newCall(request).execute().use { r ->
            if (!r.isSuccessful) return null
            r.body?.string()
        } ?: return null
        val obj = Json.parseToJsonElement(text) as? JsonObject ?: return null
        // Reads a key as text, giving null for a missing key, a JSON null, a nested object or
        // array, or a blank string.
        fun JsonObject.str(key: String) = (this[key])?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
        val address = runCatching { obj["address"]?.jsonObject }.getOrNull()
        val name = obj.str("name")
        val road = address?.str("road")
        val house = address?.str("house_number")
        val city = address?.let { it.str("city") ?: it.str("town") ?: it.str("village") }
        val street = road?.let { if (house != null) "$it $house" else it }
        // E.g. name Cafe, road Main St, house 5 and city Town give Cafe, Main St 5, Town; a street
        // equal to the name is dropped so it is not shown twice.
        val parts = listOfNotNull(name, street?.takeIf { it != name }, city)
        // If all three parts are missing, the joined string is empty and display_name is used
        // instead.
        return parts.joinToString(", ").takeIf { it.isNotBlank() } ?: obj.str("display_name")
    }

    private fun platform(lat: Double, lng: Double): String? {
        if (!android.location.Geocoder.isPresent()) return null
        @Suppress("DEPRECATION")
        val a = android.location.Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
            ?.firstOrNull() ?: return null
        // featureName is skipped when it looks like a bare house number, such as 12 or 12a.
        val poi = a.featureName?.takeIf { it.isNotBlank() && !it.matches(Regex("^[0-9]+[a-zA-Z]?$")) }
        val street = a.thoroughfare?.let { road -> a.subThoroughfare?.let { "$road $it" } ?: road }
        val city = a.locality ?: a.subAdminArea
        // If every part is null the join is empty, so the first address line is returned instead.
        return listOfNotNull(poi, street, city).joinToString(", ").ifBlank { a.getAddressLine(0) }
    }

    private companion object {
        const val NOMINATIM_REVERSE = "https://nominatim.openstreetmap.org/reverse"

        // The shared client with short timeouts: a slow lookup falls back instead of blocking.
        val client by lazy {
            ApiClient.client.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
        }
    }
}
