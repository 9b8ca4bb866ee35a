package de.be10.carbcam.shared.util

/**
 * Central TTL knobs for the dashboard-backed caches.
 */
object SharedCacheConfig {
    /** BG-analysis snapshot TTL in days. */
    const val BG_ANALYSIS_TTL_DAYS = 7

    /** Photo cache TTL in days (~100 years, i.e. effectively kept forever). */
    const val PHOTO_CACHE_TTL_DAYS = 36500
}
