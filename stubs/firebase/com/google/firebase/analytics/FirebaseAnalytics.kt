/*
 * Stand-in for tests and local runs, not the Firebase SDK. It declares only the members that
 * de.be10.carbcam.util.CarbCamAnalytics calls, and nothing leaves the device: events are logged
 * with android.util.Log and, while collection is enabled, recorded in memory in [events].
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    /** One logged event: its name and its parameters as plain values. */
    data class Event(val name: String, val params: Map<String, Any?>)

    /** Starts enabled, as the real SDK does by default; the app switches it off at init. */
    @Volatile
    var collectionEnabled: Boolean = true
        private set

    private val recorded = mutableListOf<Event>()

    /** Events logged while collection was enabled, oldest first. */
    val events: List<Event> get() = synchronized(recorded) { recorded.toList() }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "analytics collection enabled=$enabled")
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.associateWith { key -> readParam(params, key) }.orEmpty()
        if (!collectionEnabled) {
            Log.d(TAG, "dropped (collection off): $name $values")
            return
        }
        synchronized(recorded) { recorded += Event(name, values) }
        Log.i(TAG, "event $name $values")
    }

    /** Forgets the recorded events. */
    fun clearRecorded() {
        synchronized(recorded) { recorded.clear() }
    }

    @Suppress("DEPRECATION")
    private fun readParam(b: Bundle, key: String): Any? = b.get(key)

    companion object {
        private const val TAG = "FirebaseAnalytics(stand-in)"

        /** The one instance of this process, handed out by `Firebase.analytics`. */
        internal val instance: FirebaseAnalytics by lazy { FirebaseAnalytics() }
    }
}
