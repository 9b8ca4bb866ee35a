/*
 * Gets the device position from Android's LocationManager and returns it as bare coordinates, as
 * the meals shared nearby, or as a captured location with a short address label. fetchNearbyShares
 * calls captureCoordinates and then ShareRepository.getNearby. captureLocation works on its own:
 * it picks one provider, uses a recent cached fix or waits for a single update, then
 * reverse-geocodes the fix through Geocoder and formatAddress. Both capture methods return null
 * instead of throwing when permission, a provider or a fix is missing. The radius setting is read
 * from shared preferences and clamped to the companion's bounds.
 */
package de.be10.carbcam.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class LocationRepository(
    private val context: Context,
    private val shareRepository: ShareRepository = ShareRepository(),
) {

    /** Where the nearby sheet stands and what it found there. */
    data class NearbyShares(
        val currentLat: Double,
        val currentLng: Double,
        val allMeals: List<SharedMeal>,
    )

    /**
     * The nearby-meals radius from the settings (SettingsStore's "nearby_radius_km" in
     * "carbcam_settings"), kept within the sheet's slider range of 5 to 100 km.
     */
    fun getNearbyRadiusKm(): Float {
        /**
         * runCatching means a failed read, such as a key stored as a non-Int type that makes
         * getInt throw, falls back to the 25 km default.
         */
        val km = runCatching {
            context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
                .getInt(NEARBY_RADIUS_KEY, DEFAULT_NEARBY_RADIUS_KM)
        }.getOrDefault(DEFAULT_NEARBY_RADIUS_KM)
        /**
         * For example, a stored 3 becomes 5.0, 250 becomes 100.0 and 40 stays 40.0.
         */
        return km.coerceIn(MIN_NEARBY_RADIUS_KM, MAX_NEARBY_RADIUS_KM).toFloat()
    }

    /**
     * Takes the current position and asks the share page for the meals shared within [radiusKm]
     * (whole kilometres, fraction dropped). Throws when no position can be had (no permission,
     * no provider, no fix) or the request fails, so the caller keeps what it showed before.
     */
    suspend fun fetchNearbyShares(radiusKm: Float, installId: String = ""): NearbyShares {
        val (lat, lng) = captureCoordinates() ?: throw IllegalStateException("no location")
        // For example, 25.9 is sent as 25, and 0.7 truncates to 0 and is raised to 1, so the
        // request never carries a radius below 1.
        val r = radiusKm.toInt().coerceAtLeast(1)
        val meals = shareRepository.getNearby(lat, lng, r, installId).getOrThrow()
        // The check passes when ok is true or no error text came back. Otherwise it throws
        // IllegalStateException with the returned error as its message.
        check(meals.ok || meals.error == null) { meals.error ?: "nearby failed" }
        return NearbyShares(lat, lng, meals.shared_meals)
    }

    /**
     * Either precision is enough, so a coarse-only grant still counts as permitted.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns GPS coordinates only — no geocoding, no network request.
     * Prefers a cached fix no older than [maxAgeMs]; otherwise requests a single fresh fix.
     */
    suspend fun captureCoordinates(maxAgeMs: Long = 10 * 60 * 1000L): Pair<Double, Double>? {
        if (!hasPermission()) return null
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Order matters: gps is listed before network, so the single-shot fallback prefers gps. A
        // provider whose status query throws is treated as disabled.
        val enabled = listOf("gps", "network").filter {
            runCatching { mgr.isProviderEnabled(it) }.getOrDefault(false)
        }

        // 1. Recent cached fix — fastest, no GPS wait.
        val cachedFix = System.currentTimeMillis().let { now ->
            enabled.mapNotNull { runCatching { mgr.getLastKnownLocation(it) }.getOrNull() }
                .filter { (now - it.time) < maxAgeMs }
                .maxByOrNull { it.time }
        }
        // With the 10-minute default, a fix taken 11 minutes ago is dropped. Among the fixes that
        // remain, the newest is used, whichever provider it came from.
        if (cachedFix != null) return Pair(cachedFix.latitude, cachedFix.longitude)

        // 2. Single-shot fix from the first enabled provider.
        val provider = enabled.firstOrNull() ?: return null
        // A SecurityException, for example when permission is revoked after the check, yields null
        // instead of propagating.
        val fix: Location? = try {
            // Suspends until the first of three events: a location update, the provider being
            // disabled, or coroutine cancellation.
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // The listener unregisters itself before resuming, so the continuation is
                        // resumed only once for this listener.
                        mgr.removeUpdates(this)
                        cont.resume(loc)
                    }
                    @Deprecated("Deprecated")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {
                        mgr.removeUpdates(this)
                        // A provider switched off while waiting yields null instead of leaving the
                        // coroutine suspended.
                        cont.resume(null)
                    }
                }
                // A null looper delivers the callbacks on the calling thread's looper.
                mgr.requestSingleUpdate(provider, listener, null)
                // Removes the listener if the coroutine is cancelled before any callback arrives.
                cont.invokeOnCancellation { mgr.removeUpdates(listener) }
            }
        } catch (_: SecurityException) { null }
        return fix?.let { Pair(it.latitude, it.longitude) }
    }

    suspend fun captureLocation(): CapturedLocation? {
        if (!hasPermission()) return null
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // GPS is preferred and network is the fallback; with neither enabled there is nothing to
        // capture.
        val provider = when {
            mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)     -> LocationManager.GPS_PROVIDER
            mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return null
        }

        val location: Location = try {
            val last = mgr.getLastKnownLocation(provider)
            // Only the chosen provider's cached fix is considered, and only if it is under two
            // minutes old, which is stricter than captureCoordinates' ten-minute default.
            if (last != null && System.currentTimeMillis() - last.time < 2 * 60 * 1000L) last
            else suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        mgr.removeUpdates(this)
                        cont.resume(loc)
                    }
                    @Deprecated("Deprecated")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {
                        mgr.removeUpdates(this)
                        cont.resume(null)
                    }
                }
                mgr.requestSingleUpdate(provider, listener, null)
                cont.invokeOnCancellation { mgr.removeUpdates(listener) }
            } ?: return null
        } catch (_: SecurityException) {
            return null
        }

        // Any geocoding failure leaves the address null. The coordinates are still returned.
        val address = try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // From API 33 the callback form of getFromLocation is bridged into the coroutine.
            // Older versions call the blocking form on the IO dispatcher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine<Address?> { cont ->
                    geocoder.getFromLocation(
                        location.latitude, location.longitude, 1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                cont.resume(addresses.firstOrNull())
                            }
                            override fun onError(errorMessage: String?) {
                                cont.resume(null)
                            }
                        }
                    )
                }
            } else {
                @Suppress("DEPRECATION")
                withContext(Dispatchers.IO) {
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                }
            }
        } catch (_: Exception) { null }

        // A null or unusable address gives a location with a null name.
        val addressName = try { formatAddress(address) } catch (_: Exception) { null }

        return CapturedLocation(
            latitude    = location.latitude,
            longitude   = location.longitude,
            name        = addressName,
        )
    }

    /**
     * Compact label: POI feature name when available (one that isn't just a house number),
     * followed by street and city.
     * e.g. "Vogelpark, Dorfstraße 12"
     */
    private fun formatAddress(addr: Address?): String? {
        if (addr == null) return null
        // A featureName such as "12" or "12a" matches the house-number pattern and is not used as
        // the point-of-interest name.
        val poi = addr.featureName?.takeIf { it.isNotBlank() && !it.matches(Regex("^[0-9]+[a-zA-Z]?$")) }
        val street = buildList {
            val road = addr.thoroughfare
            val nr   = addr.subThoroughfare
            if (road != null) add(if (nr != null) "$road $nr" else road)
            // The locality is preferred, and subAdminArea is used only when locality is null.
            addr.locality?.let { add(it) } ?: addr.subAdminArea?.let { add(it) }
        }.joinToString(", ").takeIf { it.isNotEmpty() }
        // Example: featureName "12", thoroughfare "Dorfstraße", subThoroughfare "12" and a
        // locality give poi null and street "Dorfstraße 12, <locality>". The first address line is
        // used only when neither part exists.
        return when {
            poi != null && street != null -> "$poi, $street"
            poi   != null                 -> poi
            else                          -> street ?: addr.getAddressLine(0)
        }
    }

    private companion object {
        // SettingsStore keeps the settings in this file; the key has no constant in
        // SharedSettingsKeys.
        const val SETTINGS_FILE = "carbcam_settings"
        /**
         * The value is stored as an Int of whole kilometres and read with getInt.
         */
        const val NEARBY_RADIUS_KEY = "nearby_radius_km"
        const val DEFAULT_NEARBY_RADIUS_KM = 25
        /**
         * These bounds are applied in getNearbyRadiusKm, so any stored value outside 5–100 is
         * clamped.
         */
        const val MIN_NEARBY_RADIUS_KM = 5
        const val MAX_NEARBY_RADIUS_KM = 100
    }
}
