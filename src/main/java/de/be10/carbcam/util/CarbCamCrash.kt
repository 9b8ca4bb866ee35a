package de.be10.carbcam.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Firebase Crashlytics wrapper.
 *
 * [init] disables collection; [setConsent] flips it at runtime.
 * Errors from Crashlytics are swallowed.
 */
object CarbCamCrash {

    @Volatile private var initialized = false

    /** One-time init. Collection starts DISABLED; call [setConsent] to apply the user choice. */
    fun init() {
        if (initialized) return
        initialized = true
        // Any exception from Crashlytics is dropped, so init never throws.
        runCatching {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    /** Apply the user's consent preference. Safe to call many times. */
    fun setConsent(granted: Boolean) {
        // No init check: the instance is fetched on every call. A failure is swallowed and leaves
        // no result or log.
        runCatching {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(granted)
        }
    }
}
