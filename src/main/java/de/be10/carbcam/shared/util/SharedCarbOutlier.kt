package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal

/**
 * "Untypical value?" rule of thumb.
 *
 * Flags an estimate that is clearly detached from the user's OWN median of similar meals
 * (gate: >= MIN_SIMILAR similar meals, >= MIN_ABS_DEV_G absolute gap AND >= 50 % of the
 * median).
 */
object SharedCarbOutlier {

    /** Median context across similar meals (g). */
    data class Stats(val n: Int, val medianG: Int)

    const val MIN_SIMILAR = 3
    const val MIN_ABS_DEV_G = 10

    /**
     * Hint stats over the given similar meals: each meal's effective carbs (user-corrected
     * OR AI), with the lower median. Null below MIN_SIMILAR meals.
     */
    fun stats(similar: List<CarbCamMeal>): Stats? {
        if (similar.size < MIN_SIMILAR) return null
        val c = similar.map { it.userCarbs ?: it.aiCarbs }.sorted()
        // Even counts take the lower middle: [10, 20, 30, 40] gives 20.
        val med = c[if (c.size % 2 == 1) c.size / 2 else c.size / 2 - 1]
        return Stats(c.size, med)
    }

    /** Outlier verdict for [currentG] against [medianG]. */
    fun isOutlier(currentG: Int, medianG: Int): Boolean {
        val dev = kotlin.math.abs(currentG - medianG)
        // Both gates must hold. With median 40, a current value of 30 (dev 10) passes the absolute
        // gate but not the half-median gate. A current value of 20 (dev 20) passes both.
        return dev >= MIN_ABS_DEV_G && dev * 2 >= medianG
    }

    /**
     * Portion-adjusted verdict: with [pieces] >= 2 the estimate is divided by the count of
     * identical portions and compared per piece against the median.
     */
    fun isOutlier(currentG: Int, medianG: Int, pieces: Int): Boolean {
        // Integer division truncates: 65 g over 2 pieces compares 32 g.
        val perPortion = if (pieces >= 2) currentG / pieces else currentG
        return isOutlier(perPortion, medianG)
    }

    /**
     * Piece count leading the portion_basis: "5 Stueck Twix" -> 5; "je Orangensaft 200ml" -> 0
     * (no leading count). Only 2..30 INCLUSIVE counts; anything else (including 1) -> 0.
     */
    fun piecesFromPortionBasis(portionBasis: String?): Int {
        val pb = portionBasis?.trim() ?: return 0
        // Needs one or two leading digits, whitespace, then a letter. "100 g" and "5x Twix" yield
        // 0.
        val m = Regex("^(\\d{1,2})\\s+\\p{L}").find(pb) ?: return 0
        val n = m.groupValues[1].toIntOrNull() ?: return 0
        return if (n in 2..30) n else 0
    }
}
