package de.be10.carbcam.shared.util

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Restaurant reminder logic — pure state machine + math, no Android deps.
 *
 * ## Design
 * A *single-location, dwell-then-fire* model (NOT a path follower):
 *   - lat/lng samples come in.
 *   - If `≤ 25 m` from the current "anchor" (the spot the dwell started at): keep dwelling.
 *   - If `> 25 m`: reset the anchor to the current position.
 *   - The reminder fires only when `now − firstSeenMs(anchor) ≥ dwellMs` AND the user isn't
 *     snoozed and the position isn't blocklisted.
 * The blocklist uses a snapped grid bucket (~0.0005°, ~50 m) so a "don't bother here" mark
 * covers the immediate neighbourhood.
 */
object SharedRestaurantReminder {

    /** Max distance (meters) from the anchor that still counts as the same spot. */
    const val RADIUS_M = 25.0

    /** Default dwell in minutes before the reminder fires, and the bounds for a configured dwell. */
    const val DEFAULT_DWELL_MIN: Int = 25
    const val MIN_DWELL_MIN: Int = 10
    const val MAX_DWELL_MIN: Int = 90
    /** Slider granularity (minutes). */
    const val DWELL_STEP_MIN: Int = 5
    /** Default dwell in milliseconds. */
    const val DWELL_MS: Long = DEFAULT_DWELL_MIN * 60_000L

    /** Snooze durations. */
    const val SNOOZE_30M_MS: Long = 30L * 60_000L
    const val SNOOZE_2H_MS: Long = 2L * 60L * 60_000L

    /**
     * Default radius (in meters) around the user's home pin that suppresses the reminder,
     * and the bounds for a configured radius.
     */
    const val DEFAULT_HOME_RADIUS_M: Int = 50
    const val MIN_HOME_RADIUS_M: Int = 25
    const val MAX_HOME_RADIUS_M: Int = 250

    /** Blocklist tile size in degrees (~50 m). */
    const val BLOCK_GRID_DEG = 0.0005

    // ── State ────────────────────────────────────────────────────────────────────
    /**
     * `anchor` is the spot the current dwell is anchored to. `lastFiredAnchorKey`
     * (grid key of the anchor that last fired) lets us refuse a second fire from the same spot.
     */
    data class State(
        val enabled: Boolean = false,
        val anchor: Anchor? = null,
        val snoozeUntilMs: Long = 0L,
        val blockedGridKeys: Set<String> = emptySet(),
        val lastFiredAnchorKey: String? = null,
    )

    data class Anchor(val lat: Double, val lng: Double, val firstSeenMs: Long, val lastSeenMs: Long)

    /** What to do after a sample. */
    data class Decision(val action: Action, val anchor: Anchor? = null) {
        companion object {
            val IDLE = Decision(Action.IDLE)
            fun updateAnchor(a: Anchor) = Decision(Action.UPDATE_ANCHOR, a)
            fun checkAndFire(a: Anchor) = Decision(Action.CHECK_AND_FIRE, a)
        }
    }
    enum class Action { IDLE, UPDATE_ANCHOR, CHECK_AND_FIRE }

    // ── Decision logic — pure ────────────────────────────────────────────────────
    fun evaluate(state: State, lat: Double, lng: Double, nowMs: Long, dwellMs: Long = DWELL_MS): Decision {
        // These early exits return IDLE without changing the anchor, so time spent disabled,
        // snoozed or in a blocked bucket still counts toward the dwell.
        if (!state.enabled) return Decision.IDLE
        if (nowMs < state.snoozeUntilMs) return Decision.IDLE
        // Checks the current sample's bucket, not the anchor's.
        if (isBlocked(state.blockedGridKeys, lat, lng)) return Decision.IDLE

        val anchor = state.anchor ?: return Decision.updateAnchor(
            Anchor(lat = lat, lng = lng, firstSeenMs = nowMs, lastSeenMs = nowMs))

        val dist = distanceMeters(anchor.lat, anchor.lng, lat, lng)
        // Exactly 25 m still counts as the same spot.
        if (dist > RADIUS_M) {
            // Too far — user moved on. Re-anchor; the dwell clock starts over.
            return Decision.updateAnchor(Anchor(lat, lng, firstSeenMs = nowMs, lastSeenMs = nowMs))
        }

        // Measured from firstSeenMs, so gaps between samples count as dwell: anchored at t=0, a
        // single sample at t=25 min meets the default DWELL_MS of 1,500,000 ms.
        val elapsed = nowMs - anchor.firstSeenMs
        if (elapsed < dwellMs) {
            // Still dwelling: only bump lastSeenMs.
            return Decision.updateAnchor(anchor.copy(lastSeenMs = nowMs))
        }

        // Past the dwell threshold. Don't re-fire from the same grid bucket.
        if (state.lastFiredAnchorKey == gridKey(anchor.lat, anchor.lng)) return Decision.IDLE

        // Reached only when every check above passes. The anchor keeps its original firstSeenMs,
        // so each later sample at this spot returns here until lastFiredAnchorKey equals its
        // bucket.
        return Decision.checkAndFire(anchor)
    }

    // ── Math / helpers — pure ────────────────────────────────────────────────────
    /** Haversine distance in meters. */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius. With it, 0.0001° of latitude is about 11.1 m.
        val R = 6_371_000.0
        val toRad = Math.PI / 180.0
        val dLat = (lat2 - lat1) * toRad
        val dLng = (lng2 - lng1) * toRad
        val a = sin(dLat / 2).let { it * it } +
                cos(lat1 * toRad) * cos(lat2 * toRad) *
                sin(dLng / 2).let { it * it }
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Rounds to the nearest multiple of 0.0005°: 52.52014 is 105040.28 tiles, which snaps to
     * 52.52. Keys compare as strings, so every key must come from gridKey.
     */
    private fun snap(x: Double): Double = round(x / BLOCK_GRID_DEG) * BLOCK_GRID_DEG
    /** Stable string key for a snapped grid bucket. Used for blocklist + lastFiredAnchorKey. */
    fun gridKey(lat: Double, lng: Double): String = "${snap(lat)}|${snap(lng)}"
    fun isBlocked(blocked: Set<String>, lat: Double, lng: Double): Boolean =
        gridKey(lat, lng) in blocked

    // ── Home suppression ─────────────────────────────────────────────────────────
    /**
     * True iff (curLat,curLng) is within radiusM of the user's home pin (homeLat,homeLng).
     * A zero home (both 0.0) means "no home set" and short-circuits to false.
     * A non-positive radius falls back to [DEFAULT_HOME_RADIUS_M].
     */
    fun isAtHome(curLat: Double, curLng: Double, homeLat: Double, homeLng: Double, radiusM: Int): Boolean {
        // Both coordinates must be exactly 0.0, and a home at that point is indistinguishable from
        // no home.
        if (homeLat == 0.0 && homeLng == 0.0) return false   // no home configured
        val r = if (radiusM <= 0) DEFAULT_HOME_RADIUS_M else radiusM
        // Strict comparison, so a point exactly radius metres away is not home.
        return distanceMeters(curLat, curLng, homeLat, homeLng) < r
    }
}
