/*
 * Stores the restaurant reminder's anchor, snooze time, blocked grid cells and last fired key in a
 * private preferences file. loadState rebuilds them into a SharedRestaurantReminder.State, taking
 * the enabled flag from the caller because it is not stored here. Every write uses asynchronous
 * apply except markFired, which commits synchronously.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import android.content.SharedPreferences
import de.be10.carbcam.shared.util.SharedRestaurantReminder

/**
 * Persistiert den Restaurant-Reminder-State in einem eigenen `SharedPreferences`-File.
 *
 * Der Ein/Aus-Zustand wird beim Laden uebergeben; das hier ist nur der
 * Worker/Service-interne Zustand.
 */
class RestaurantReminderRepository(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("carbcam_restaurant_reminder", Context.MODE_PRIVATE)

    fun loadState(enabled: Boolean): SharedRestaurantReminder.State {
        // Coordinates are stored as strings because SharedPreferences has no double type. A
        // missing or unparsable value becomes null.
        val lat = prefs.getString(KEY_ANCHOR_LAT, null)?.toDoubleOrNull()
        val lng = prefs.getString(KEY_ANCHOR_LNG, null)?.toDoubleOrNull()
        val firstMs = prefs.getLong(KEY_ANCHOR_FIRST, 0L)
        val lastMs = prefs.getLong(KEY_ANCHOR_LAST, 0L)
        // The anchor is rebuilt only when both coordinates parse and firstSeenMs is positive,
        // while lastSeenMs may be 0. After saveAnchor(null), or with any of these keys missing,
        // this loads as no anchor.
        val anchor = if (lat != null && lng != null && firstMs > 0L)
            SharedRestaurantReminder.Anchor(lat, lng, firstMs, lastMs) else null
        return SharedRestaurantReminder.State(
            enabled = enabled,
            anchor = anchor,
            snoozeUntilMs = prefs.getLong(KEY_SNOOZE_UNTIL, 0L),
            blockedGridKeys = prefs.getStringSet(KEY_BLOCKED, emptySet()) ?: emptySet(),
            lastFiredAnchorKey = prefs.getString(KEY_LAST_FIRED, null)
        )
    }

    /**
     * Passing null removes all four anchor keys in one edit, so the next loadState returns a null
     * anchor.
     */
    fun saveAnchor(a: SharedRestaurantReminder.Anchor?) {
        prefs.edit().apply {
            if (a == null) {
                remove(KEY_ANCHOR_LAT); remove(KEY_ANCHOR_LNG)
                remove(KEY_ANCHOR_FIRST); remove(KEY_ANCHOR_LAST)
            } else {
                putString(KEY_ANCHOR_LAT, a.lat.toString())
                putString(KEY_ANCHOR_LNG, a.lng.toString())
                putLong(KEY_ANCHOR_FIRST, a.firstSeenMs)
                putLong(KEY_ANCHOR_LAST, a.lastSeenMs)
            }
        }.apply()
    }

    fun setSnoozeUntil(ms: Long) {
        prefs.edit().putLong(KEY_SNOOZE_UNTIL, ms).apply()
    }

    fun blockPlace(lat: Double, lng: Double) {
        val key = SharedRestaurantReminder.gridKey(lat, lng)
        // The set from getStringSet is copied before adding to it, because the returned instance
        // must not be modified. A grid key that is already blocked leaves the set and blockedCount
        // unchanged.
        val current = (prefs.getStringSet(KEY_BLOCKED, emptySet()) ?: emptySet()).toMutableSet()
        current.add(key)
        prefs.edit().putStringSet(KEY_BLOCKED, current).apply()
    }

    /**
     * Removing the key makes loadState and blockedCount fall back to the empty set.
     */
    fun resetBlocked() {
        prefs.edit().remove(KEY_BLOCKED).apply()
    }

    fun blockedCount(): Int =
        (prefs.getStringSet(KEY_BLOCKED, emptySet()) ?: emptySet()).size

    /**
     * commit writes synchronously, so the fired key is on disk when this returns.
     */
    fun markFired(anchorKey: String) {
        prefs.edit().putString(KEY_LAST_FIRED, anchorKey).commit()
    }

    /**
     * Renaming any of these keys makes previously stored values unreachable.
     */
    companion object {
        private const val KEY_ANCHOR_LAT = "anchor_lat"
        private const val KEY_ANCHOR_LNG = "anchor_lng"
        private const val KEY_ANCHOR_FIRST = "anchor_first_ms"
        private const val KEY_ANCHOR_LAST = "anchor_last_ms"
        private const val KEY_SNOOZE_UNTIL = "snooze_until_ms"
        private const val KEY_BLOCKED = "blocked_grid_keys"
        private const val KEY_LAST_FIRED = "last_fired_key"
    }
}
