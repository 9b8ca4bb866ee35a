/*
 * Stand-in for tests and local runs, not the Firebase SDK. It declares only the members that
 * de.be10.carbcam.util.CarbCamCrash calls, and nothing leaves the device: the collection switch is
 * logged with android.util.Log and kept in memory.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** Starts enabled, as the real SDK does by default; the app switches it off at init. */
    @Volatile
    var collectionEnabled: Boolean = true
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "crash collection enabled=$enabled")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics(stand-in)"
        private val shared: FirebaseCrashlytics by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
