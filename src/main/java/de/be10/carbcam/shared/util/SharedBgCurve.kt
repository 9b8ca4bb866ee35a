package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.BgCurveSample

/**
 * Thins a meal's blood-glucose curve down to a coarse, evenly bucketed series.
 */
object SharedBgCurve {

    /**
     * Keep the first sample in each [bucketMin]-minute bucket (relative to the meal),
     * after sorting by `rel_min`. Lists with at most one sample or a non-positive
     * bucket size come back unchanged.
     */
    fun downsampleTo15Min(samples: List<BgCurveSample>, bucketMin: Int = 15): List<BgCurveSample> {
        if (samples.size <= 1 || bucketMin <= 0) return samples
        val sorted = samples.sortedBy { it.rel_min }
        val out = ArrayList<BgCurveSample>(sorted.size)
        var lastBucket = Int.MIN_VALUE
        for (s in sorted) {
            // Floor division keeps pre-meal samples apart: rel_min -1 goes to bucket -1, not 0, so
            // it never hides the first post-meal sample.
            val bucket = floorDiv(s.rel_min, bucketMin)
            if (bucket != lastBucket) {
                out.add(s)
                lastBucket = bucket
            }
        }
        return out
    }

    /** Integer division that floors toward negative infinity. */
    private fun floorDiv(a: Int, b: Int): Int {
        var q = a / b
        // Signs differ and the division is inexact, so truncation rounded toward zero; step down
        // one. Example: -1 / 15 = 0 becomes -1.
        if ((a xor b) < 0 && q * b != a) q--
        return q
    }
}
