package de.be10.carbcam.shared.util

/**
 * Pure gap-planning + coverage-bookkeeping logic for the slim series cache.
 *
 * Layout: a fixed rolling REALTIME window (FRESH_WINDOW_MS) is NEVER served
 * from the local cache -- it is always returned as the tail to fetch. Any
 * portion of the requested window older than the fresh edge is covered by
 * cache after the first backfill; any uncovered head is returned as a
 * backfill range.
 */
object SharedSeriesCache {

    /**
     * Two days. Every plan refetches this span as the tail, whatever the stored coverage says.
     */
    const val FRESH_WINDOW_MS: Long = 2L * 24 * 60 * 60 * 1000 // 172_800_000 ms

    // Local-only data-retention cap: the backfill head is clamped to this
    // floor.
    const val MAX_RETENTION_MS: Long = 7_776_000_000L // 90 days

    data class Range(val fromMs: Long, val toMs: Long) {
        val isValid: Boolean get() = toMs > fromMs
    }

    data class Plan(
        val backfill: Range?,
        val forwardGap: Range?,
        val tail: Range,
        val newCoveredFrom: Long,
        val newCoveredTo: Long,
        val readFrom: Long,
        val readTo: Long,
        val pruneBeforeMs: Long
    )

    /**
     * @param nowMs current time supplied by the caller.
     * @param windowStartMs start of the requested window.
     * @param coveredFromMs oldest ts previously fetched, or null when unknown.
     * @param coveredToMs newest ts previously fetched, or null when unknown.
     */
    fun plan(
        nowMs: Long,
        windowStartMs: Long,
        coveredFromMs: Long?,
        coveredToMs: Long?
    ): Plan {
        val fresh = nowMs - FRESH_WINDOW_MS
        val retentionCutoff = nowMs - MAX_RETENTION_MS
        // Clamp the requested window to the local retention floor.
        val windowStart = maxOf(windowStartMs, retentionCutoff)
        // Unknown coverage collapses to the fresh edge; an inverted range is
        // reset to the fresh edge as well.
        val cf0 = coveredFromMs ?: fresh
        val ct0 = coveredToMs ?: fresh
        val (cf, ct) = if (cf0 > ct0) Pair(fresh, fresh) else Pair(cf0, ct0)

        // Uncovered head: older than what the cache already holds.
        var backfill: Range? = if (cf > windowStart) Range(windowStart, cf) else null
        // Uncovered forward gap: the span the cache left behind but the tail
        // excludes (nonzero when coveredTo is older than the fresh window).
        var forwardGap: Range? = if (ct < fresh) Range(ct, fresh) else null

        /**
         * Example: now = 1_000_000_000, window start = 500_000_000, coverage unknown. Then fresh =
         * 827_200_000, backfill is 500_000_000..827_200_000, there is no forward gap, and coverage
         * becomes 500_000_000..827_200_000.
         */
        var newCf = if (backfill != null) windowStart else cf
        var newCt = if (forwardGap != null) fresh else maxOf(ct, fresh)
        newCf = maxOf(newCf, retentionCutoff) // prune stored history beyond the cap
        /**
         * Keeps the stored pair ordered, so the next call does not see it as inverted and reset it
         * to the fresh edge.
         */
        if (newCt < newCf) newCt = newCf

        if (backfill != null && !backfill!!.isValid) backfill = null
        if (forwardGap != null && !forwardGap!!.isValid) forwardGap = null

        /**
         * Always runs from the fresh edge to now, so the realtime window is never served from
         * cache.
         */
        val tail = Range(fresh, nowMs)

        return Plan(
            backfill = backfill,
            forwardGap = forwardGap,
            tail = tail,
            newCoveredFrom = newCf,
            newCoveredTo = newCt,
            readFrom = windowStart,
            readTo = nowMs,
            pruneBeforeMs = retentionCutoff
        )
    }
}
