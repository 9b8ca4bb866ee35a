/*
 * Checks BG curve thinning and the time-in-range, variability and GMI metrics on small hand-made
 * inputs whose results can be worked out by hand.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.BgCurveSample
import org.junit.Assert.assertEquals
import org.junit.Test

class SharedBgMetricsTest {

    @Test
    fun curveKeepsFirstSampleOfEachBucketAndSeparatesPreMealReadings() {
        val samples = listOf(
            BgCurveSample(20, 140), BgCurveSample(-1, 100), BgCurveSample(0, 101),
            BgCurveSample(14, 130), BgCurveSample(16, 150),
        )
        val thinned = SharedBgCurve.downsampleTo15Min(samples)
        // The samples are taken in minute order: 0 and 14 share the first 15-minute bucket and 0
        // is kept; 16 and 20 share the next and 16 is kept though 20 came first; -1 stays apart as
        // a pre-meal reading.
        assertEquals(listOf(-1, 0, 16), thinned.map { it.rel_min })
    }

    @Test
    fun timeInRangeAndVariability() {
        val values = listOf(50.0, 60.0, 100.0, 180.0, 200.0, 300.0, 90.0, 110.0, 90.0, 110.0)
        // Each of the 10 values is 10 %: 50 very low, 60 low, 100, 180, 90, 110, 90 and 110 in
        // range (60 %), 200 high and 300 very high, so 180 still counts as in range.
        val tir = SharedGlycemicMetrics.tirBuckets(values)
        assertEquals(10.0, tir.veryLowPct, 1e-9)
        assertEquals(10.0, tir.lowPct, 1e-9)
        assertEquals(60.0, tir.inRangePct, 1e-9)
        assertEquals(10.0, tir.highPct, 1e-9)
        assertEquals(10.0, tir.veryHighPct, 1e-9)
        val flat = List(5) { 90.0 } + List(5) { 110.0 }
        // Five 90s and five 110s have a mean of 100 and a population SD of 10, giving a CV of 10
        // %.
        assertEquals(10.0, SharedGlycemicMetrics.coefficientOfVariation(flat), 1e-9)
        // Nine readings give 0 even though they vary, so a sample below ten values yields no CV.
        assertEquals(0.0, SharedGlycemicMetrics.coefficientOfVariation(flat.take(9)), 1e-9)
        // GMI is 3.31 + 0.02392 × mean mg/dL; for 154 that is 3.31 + 3.68368 = 6.99368.
        assertEquals(3.31 + 0.02392 * 154, SharedGlycemicMetrics.gmi(154.0), 1e-9)
    }
}
