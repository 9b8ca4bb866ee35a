package de.be10.carbcam.util

import de.be10.carbcam.BuildConfig

/** The app's version name as the backend sees it. */
object AppVersion {
    val current: String get() = BuildConfig.APP_VERSION_NAME
}
