package de.be10.carbcam.shared.util

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Glycaemic variability / risk metrics. Pure math, no storage.
 */
object SharedGlycemicMetrics {
    // ---------- Ambulatory Glucose Profile indices ----------

    /**
     * Estimated HbA1c from average CGM glucose:
     * eA1c(%) = (46.7 + meanGlucose[mg/dL]) / 28.7.
     */
    fun estimatedA1c(meanMgDl: Double): Double =
        if (meanMgDl <= 0) 0.0 else (46.7 + meanMgDl) / 28.7

    /**
     * Glucose Management Indicator:
     * GMI(%) = 3.31 + 0.02392 × meanGlucose[mg/dL].
     */
    fun gmi(meanMgDl: Double): Double =
        if (meanMgDl <= 0) 0.0 else 3.31 + 0.02392 * meanMgDl

    /** Glucose variability: CV% = SD / mean × 100. Returns 0 with < 10 samples. */
    fun coefficientOfVariation(values: List<Double>): Double {
        // Fewer than 10 samples returns 0, which callers cannot tell apart from a perfectly flat
        // trace.
        if (values.size < MIN_POINTS_VAR) return 0.0
        val mean = values.average()
        if (mean <= 0.0) return 0.0
        // Population variance, divided by n rather than n-1. Five 90s and five 110s give mean 100,
        // SD 10, CV 10%.
        val variance = values.sumOf { (it - mean).pow(2.0) } / values.size
        val sd = sqrt(variance)
        return sd / mean * 100.0
    }

    /**
     * MAGE — Mean Amplitude of Glycemic Excursions. Simplified: excursion =
     * difference from previous sample when adjacent difference exceeds 1 SD.
     */
    fun mage(values: List<Double>): Double {
        if (values.size < MIN_POINTS_VAR) return 0.0
        val mean = values.average()
        // The same population SD as in the CV; it is the threshold for whole-series excursions.
        val sd = sqrt(values.sumOf { (it - mean).pow(2.0) } / values.size)
        if (sd <= 0.0) return 0.0
        val excursions = ArrayList<Double>()
        // Only adjacent samples are compared, so a slow rise past 1 SD spread over many small
        // steps adds nothing.
        for (i in 1 until values.size) {
            val delta = abs(values[i] - values[i - 1])
            if (delta > sd) excursions.add(delta)
        }
        return if (excursions.isEmpty()) 0.0 else excursions.average()
    }

    // ---------- BG risk indices ----------

    /**
     * LBGI/HBGI (symmetric risk function):
     *   f(BG) = 1.509 × (ln(BG)^1.084 − 5.381)
     *   risk(BG) = 10 × f(BG)^2
     * LBGI sums risk(BG) over samples where f(BG) < 0, HBGI over f(BG) > 0,
     * both divided by the total sample count.
     */
    data class BgRiskIndices(val lbgi: Double, val hbgi: Double)

    fun bgRiskIndices(values: List<Double>): BgRiskIndices {
        if (values.isEmpty()) return BgRiskIndices(0.0, 0.0)
        val lbgiTerms = ArrayList<Double>()
        val hbgiTerms = ArrayList<Double>()
        for (bg in values) {
            // Non-positive readings are skipped because ln needs a positive value, but they still
            // count in values.size below, which lowers both indices.
            if (bg <= 0) continue
            val f = 1.509 * (ln(bg).pow(1.084) - 5.381)
            val risk = 10.0 * f * f
            // A reading where f is exactly 0, at about 112.5 mg/dL, goes into neither list. For
            // example, BG 70 gives f of about -0.88 and a low-side risk of about 7.75.
            when {
                f < 0 -> lbgiTerms.add(risk)
                f > 0 -> hbgiTerms.add(risk)
            }
        }
        /**
         * The divisor is the full input size, not the term count, so the two indices share one
         * denominator.
         */
        val lbgi = if (lbgiTerms.isEmpty()) 0.0 else lbgiTerms.sum() / values.size
        val hbgi = if (hbgiTerms.isEmpty()) 0.0 else hbgiTerms.sum() / values.size
        return BgRiskIndices(lbgi, hbgi)
    }

    /**
     * Glycemia Risk Index. GRI = 3·VL + 2.4·L + 1.6·VH + 0.8·H
     * where VL, L, VH and H are the very-low, low, very-high and high percentages.
     */
    fun gri(percentVeryLow: Double, percentLow: Double, percentHigh: Double, percentVeryHigh: Double): Double =
        3.0 * percentVeryLow + 2.4 * percentLow + 1.6 * percentVeryHigh + 0.8 * percentHigh

    // ---------- TIR buckets ----------

    data class TirBuckets(
        val veryLowPct: Double,
        val lowPct: Double,
        val inRangePct: Double,
        val highPct: Double,
        val veryHighPct: Double,
    )

    /**
     * Five-bucket time-in-range split:
     *  - <lowCut  (default 54)           = very low
     *  - lowCut..<inLow   (54-70)        = low
     *  - inLow..inHigh    (70-180)       = in range
     *  - >inHigh..highCut (180-250)      = high
     *  - >highCut         (>250)         = very high
     */
    fun tirBuckets(
        values: List<Double>,
        lowCut: Int = 54,
        inLow: Int = 70,
        inHigh: Int = 180,
        highCut: Int = 250,
    ): TirBuckets {
        /**
         * Empty input yields all zeros, so the percentages then do not sum to 100.
         */
        if (values.isEmpty()) return TirBuckets(0.0, 0.0, 0.0, 0.0, 0.0)
        val total = values.size.toDouble()
        /**
         * The Int cut-offs are compared against Double readings: 69.5 is low, 180.0 is in range,
         * 180.5 is high. The five buckets cover every reading exactly once only when lowCut <=
         * inLow <= inHigh <= highCut.
         */
        val vl = values.count { it < lowCut } / total * 100.0
        val lo = values.count { it >= lowCut && it < inLow } / total * 100.0
        val ir = values.count { it >= inLow && it <= inHigh } / total * 100.0
        val hi = values.count { it > inHigh && it <= highCut } / total * 100.0
        val vh = values.count { it > highCut } / total * 100.0
        return TirBuckets(vl, lo, ir, hi, vh)
    }

    /**
     * Shared minimum for the CV and MAGE.
     */
    private const val MIN_POINTS_VAR = 10
}
