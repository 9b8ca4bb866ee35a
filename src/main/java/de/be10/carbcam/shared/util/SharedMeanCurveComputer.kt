package de.be10.carbcam.shared.util

import kotlin.math.roundToInt

/**
 * Mean-CGM-Kurven pro Mahlzeit. Interpoliert jede Mahlzeit auf ein gemeinsames
 * 5-Minuten-Raster relativ zum Mahlzeit-Zeitpunkt, bildet Mittelwert + 25/75-Perzentil-Band
 * und leitet Peak, Peak-Zeitpunkt und Baseline aus dem MITTLEREN Verlauf ab.
 */
object SharedMeanCurveComputer {

    /** Eingang: jede Kurve hat Mahlzeit-Zeitpunkt + BG-Punkte. */
    data class InputCurve(val mealMs: Long, val points: List<BgPoint>)
    data class BgPoint(val timeMs: Long, val sgvMgDl: Int)

    /** Ausgabe-Raster-Punkt mit Mittelwert + 25- / 75-Perzentil. `n` = Anzahl der Kurven
     *  mit Daten in diesem Zeitfenster. */
    data class GridPoint(val relMin: Int, val mean: Double, val p25: Double, val p75: Double, val n: Int)

    data class MeanCurveResult(
        val points: List<GridPoint>,
        val n: Int,
        /** n < [MIN_INPUT_CURVES] oder leeres Raster → zu wenig Daten für eine belastbare Kurve. */
        val tooLittleData: Boolean,
        /** Höchster Mittelwert NACH dem Mahlzeitpunkt. 0 wenn [tooLittleData]. */
        val peakMeanMgDl: Int,
        /** Offset in Minuten, zu dem der Peak erreicht wurde. */
        val peakMinOffset: Int,
        /** Ø der Mittelwerte im Pre-Meal-Bereich (−30 .. −5 min). */
        val baselineMeanMgDl: Int,
    )

    enum class ResponseQuality { GOOD, OK, HIGH, LOW, UNKNOWN }

    data class QualityCounts(
        val good: Int, val ok: Int, val high: Int, val low: Int, val unknown: Int,
        val total: Int,
    )

    // Default-Schwellen für die Klassifizierung der Mahlzeit-Antwort.
    const val DEFAULT_GOOD_LOW = 70
    const val DEFAULT_GOOD_HIGH = 200
    const val DEFAULT_OK_LOW = 60
    const val DEFAULT_OK_HIGH = 280

    /** Rasterweite in Minuten. */
    private const val GRID_STEP_MIN = 5

    /** Ein Rasterpunkt braucht Werte aus ≥ [MIN_AT_T] Kurven. */
    private const val MIN_AT_T = 2

    const val MIN_INPUT_CURVES = 3

    fun compute(
        curves: List<InputCurve>,
        fromRelMin: Int = -30,
        toRelMin: Int = 240,
    ): MeanCurveResult {
        if (curves.size < MIN_INPUT_CURVES) {
            return MeanCurveResult(emptyList(), curves.size, tooLittleData = true,
                peakMeanMgDl = 0, peakMinOffset = 0, baselineMeanMgDl = 0)
        }
        // Pro Mahlzeit relativiere alle Zeiten zu (timeMs − mealMs) / 60_000 → Minuten.
        val series = curves.map { c ->
            c.points.map { RelPoint((it.timeMs - c.mealMs) / 60_000.0, it.sgvMgDl.toDouble()) }
                .sortedBy { it.relMin }
        }
        // Auf das 5-Min-Raster lineare Interpolation; Rasterpunkte mit < MIN_AT_T Quellen
        // werden ausgelassen.
        val grid = ArrayList<GridPoint>()
        var t = fromRelMin
        // toRelMin is reached only if (toRelMin − fromRelMin) is a multiple of 5. The defaults
        // give 55 grid points.
        while (t <= toRelMin) {
            // A curve only contributes between its first and last reading. There is no
            // extrapolation.
            val values = series.mapNotNull { interpolateAt(it, t.toDouble()) }
            if (values.size >= MIN_AT_T) {
                val sorted = values.sorted()
                val mean = sorted.average()
                grid += GridPoint(
                    relMin = t, mean = mean,
                    p25 = percentile(sorted, 0.25),
                    p75 = percentile(sorted, 0.75),
                    n = values.size,
                )
            }
            t += GRID_STEP_MIN
        }
        // This happens when no grid time is covered by at least MIN_AT_T curves.
        if (grid.isEmpty()) {
            return MeanCurveResult(grid, curves.size, tooLittleData = true,
                peakMeanMgDl = 0, peakMinOffset = 0, baselineMeanMgDl = 0)
        }
        // Peak + Offset NUR aus Post-Meal-Punkten (t ≥ 0). Wenn keine da sind,
        // Fallback auf den Anfang des Gitters.
        val postMeal = grid.filter { it.relMin >= 0 }
        // On ties, maxByOrNull keeps the earliest grid point. Without post-meal points the peak is
        // the first grid point, so peakMinOffset can be negative.
        val peakPoint = (postMeal.maxByOrNull { it.mean } ?: grid.first())
        // This window is fixed and does not follow fromRelMin. If no grid point falls in −30..−5,
        // the baseline is 0.
        val baseline = grid.filter { it.relMin in -30..-5 }.map { it.mean }.let {
            if (it.isEmpty()) 0.0 else it.average()
        }
        return MeanCurveResult(
            points = grid,
            n = curves.size,
            tooLittleData = false,
            peakMeanMgDl = peakPoint.mean.roundToInt(),
            peakMinOffset = peakPoint.relMin,
            baselineMeanMgDl = baseline.roundToInt(),
        )
    }

    /** Klassifiziert alle übergebenen Kurven und liefert die Counts. Kurven mit zu wenigen
     *  Post-Meal-Werten zählen als [ResponseQuality.UNKNOWN]. */
    fun aggregateResponseQuality(
        curves: List<InputCurve>,
        goodHighMgDl: Int = DEFAULT_GOOD_HIGH,
        okHighMgDl: Int = DEFAULT_OK_HIGH,
        goodLowMgDl: Int = DEFAULT_GOOD_LOW,
        okLowMgDl: Int = DEFAULT_OK_LOW,
    ): QualityCounts {
        var good = 0; var ok = 0; var high = 0; var low = 0; var unknown = 0
        for (c in curves) when (classifyCurve(c, goodHighMgDl, okHighMgDl, goodLowMgDl, okLowMgDl)) {
            ResponseQuality.GOOD -> good++
            ResponseQuality.OK -> ok++
            ResponseQuality.HIGH -> high++
            ResponseQuality.LOW -> low++
            ResponseQuality.UNKNOWN -> unknown++
        }
        // total includes UNKNOWN, so the five counts add up to total.
        return QualityCounts(good, ok, high, low, unknown, total = curves.size)
    }

    fun classify(
        c: InputCurve,
        goodHighMgDl: Int = DEFAULT_GOOD_HIGH,
        okHighMgDl: Int = DEFAULT_OK_HIGH,
        goodLowMgDl: Int = DEFAULT_GOOD_LOW,
        okLowMgDl: Int = DEFAULT_OK_LOW,
    ): ResponseQuality = classifyCurve(c, goodHighMgDl, okHighMgDl, goodLowMgDl, okLowMgDl)

    // ---- Internals --------------------------------------------------------------------

    private fun classifyCurve(
        c: InputCurve, goodHigh: Int, okHigh: Int, goodLow: Int, okLow: Int,
    ): ResponseQuality {
        // The 0..240 min window is fixed and does not follow compute's toRelMin. Readings of 0 or
        // below are dropped.
        val post = c.points
            .map { (it.timeMs - c.mealMs) / 60_000.0 to it.sgvMgDl }
            .filter { it.first >= 0 && it.first <= 240 && it.second > 0 }
        if (post.size < 3) return ResponseQuality.UNKNOWN
        val peak = post.maxOf { it.second }
        val minPost = post.minOf { it.second }
        // Order matters. A curve with peak 300 and minimum 50 counts as HIGH, not LOW, because
        // HIGH is checked first.
        return when {
            minPost >= goodLow && peak <= goodHigh -> ResponseQuality.GOOD
            peak > okHigh -> ResponseQuality.HIGH
            minPost < okLow -> ResponseQuality.LOW
            else -> ResponseQuality.OK
        }
    }

    private fun interpolateAt(sorted: List<RelPoint>, t: Double): Double? {
        if (sorted.isEmpty()) return null
        if (t < sorted.first().relMin || t > sorted.last().relMin) return null
        var lo = 0
        var hi = sorted.size - 1
        // Binärsuche nach dem Intervall [lo, hi], das t enthält.
        while (lo < hi - 1) {
            val mid = (lo + hi) / 2
            if (sorted[mid].relMin <= t) lo = mid else hi = mid
        }
        val a = sorted[lo]
        val b = sorted[hi]
        // Handles a single point or duplicate timestamps and avoids dividing by zero.
        if (b.relMin == a.relMin) return a.sgv
        val w = (t - a.relMin) / (b.relMin - a.relMin)
        return a.sgv + (b.sgv - a.sgv) * w
    }

    private fun percentile(sorted: List<Double>, q: Double): Double {
        if (sorted.isEmpty()) return 0.0
        if (sorted.size == 1) return sorted[0]
        // Linear interpolation between order statistics. With 4 values and q = 0.25, pos = 0.75,
        // so the result is sorted[0] + 0.75 * (sorted[1] - sorted[0]).
        val pos = (sorted.size - 1) * q
        val lo = pos.toInt()
        val frac = pos - lo
        return if (lo + 1 < sorted.size) sorted[lo] + (sorted[lo + 1] - sorted[lo]) * frac
        else sorted[lo]
    }

    private data class RelPoint(val relMin: Double, val sgv: Double)
}
