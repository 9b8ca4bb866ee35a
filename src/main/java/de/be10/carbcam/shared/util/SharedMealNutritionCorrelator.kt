/*
 * Rates one meal from glucose readings and boluses, and can merge many ratings into one pattern.
 * assess derives several values from mealMs: a baseline mean from 30 to 5 minutes before, the
 * peak, a hypo flag and the time above 180 within 0 to 4 h, the last reading from 3 to 4 h, and
 * the lowest reading from 2 to 6 h. It then picks a MealAssessment by ordered rules and scores
 * confidence. If a profile is given, the summed bolus is turned into covered carbs through the
 * carb ratio for the meal's local clock time. aggregateAssessments reduces many results to the
 * most frequent usable category; no state is kept between calls.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.findValueAt

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Bewertet eine Mahlzeit anhand der BG-Werte vor der Mahlzeit (Baseline),
 * im Fenster bis +4 h danach und der zugehörigen Boli.
 */
object SharedMealNutritionCorrelator {

    data class BgPoint(
        val timeMs: Long,
        val sgvMgDl: Int,
    )

    data class BolusEvent(
        val timeMs: Long,
        val insulinIE: Double,
    )

    /**
     * Helpers filter bgPoints by timestamp and never rely on sort order; assess sums every bolus
     * in boluses regardless of its time.
     */
    data class MealContext(
        val mealMs: Long,
        val carbsG: Int,
        val bgPoints: List<BgPoint>,
        val boluses: List<BolusEvent>,
        val profile: SharedNsProfile? = null,
    )

    enum class MealAssessment {
        PASST_GUT,
        ZU_WENIG_BOLUS,
        ZU_VIEL_BOLUS,
        ZU_SPAET_GESPRITZT,
        LANGSAME_WIRKUNG,
        UNZUREICHENDE_DATEN,
    }

    data class MealAssessmentResult(
        val assessment: MealAssessment,
        val peakBgMgDl: Int,
        val peakMinAfter: Int,
        val baselineBgMgDl: Int,
        val totalBolusIE: Double,
        val expectedCarbsFromBolus: Int?,
        val didHypoEvent: Boolean,
        val confidence: Double,
        val excursionMgDl: Int = 0,
        val dropPerUnitMgDl: Double? = null,
        val effectiveBolusPct: Int? = null,
        val endBgMgDl: Int = 0,
        val endBgMinAfter: Int = 0,
        val lateMinBgMgDl: Int = 0,
        val lateMinMinAfter: Int = 0,
        val correctionInsulinIE: Double = 0.0,
    )

    /**
     * totalMeals counts only usable results when at least one exists, but all results when none
     * does.
     */
    data class AggregatedInsight(
        val dominantAssessment: MealAssessment,
        val supportingMeals: Int,
        val totalMeals: Int,
        val confidence: Double,
    )

    fun assess(ctx: MealContext): MealAssessmentResult {
        val baseline = computeBaseline(ctx.bgPoints, ctx.mealMs)
        val (peakBg, peakMin) = findPeak(ctx.bgPoints, ctx.mealMs)
        val totalBolus = ctx.boluses.sumOf { it.insulinIE }
        val expectedCarbs = expectedCarbsFromBolus(ctx, totalBolus)
        val didHypo = hadHypoEvent(ctx.bgPoints, ctx.mealMs)
        val plateauHighMin = minutesAbove(ctx.bgPoints, ctx.mealMs, 180)
        /**
         * For example, baseline 110 and peak 190 give 80; a value of 0 from an empty window flows
         * through unchanged.
         */
        val excursion = peakBg - baseline
        // Letzter Wert am Ende des 4h-Fensters (K+3h..K+4h).
        val (endBg, endTs) = endOfWindow(ctx.bgPoints, ctx.mealMs)
        /**
         * For example, a last reading 3 h 55 min after the meal gives 235; 0 means no reading
         * between 3 and 4 h.
         */
        val endBgMin = if (endTs > 0L) ((endTs - ctx.mealMs) / 60_000L).toInt() else 0

        val postPoints = ctx.bgPoints.count {
            it.timeMs >= ctx.mealMs && it.timeMs <= ctx.mealMs + 4 * 60 * 60_000L
        }
        /**
         * The guard needs at least five readings in 0 to 4 h, one baseline reading and at least
         * one bolus entry; a list of zero-dose boluses still passes.
         */
        if (postPoints < 5 || baseline <= 0 || ctx.boluses.isEmpty()) {
            return MealAssessmentResult(
                assessment = MealAssessment.UNZUREICHENDE_DATEN,
                peakBgMgDl = peakBg,
                peakMinAfter = peakMin,
                baselineBgMgDl = baseline,
                totalBolusIE = totalBolus,
                expectedCarbsFromBolus = expectedCarbs,
                didHypoEvent = didHypo,
                confidence = 0.0,
                excursionMgDl = excursion,
                dropPerUnitMgDl = null,
                effectiveBolusPct = null,
                endBgMgDl = endBg,
                endBgMinAfter = endBgMin,
                lateMinBgMgDl = 0,
                lateMinMinAfter = 0,
                correctionInsulinIE = 0.0,
            )
        }

        /**
         * The first matching rule wins, and endBg in 1..180 excludes 0, the no-reading value.
         * Example: baseline 100, peak 170 at 45 min, end 150, no hypo, under 90 min above 180
         * gives excursion 70; rules two to six fail, so else yields PASST_GUT.
         */
        val assessment = when {
            didHypo && endBg in 1..180 -> MealAssessment.ZU_VIEL_BOLUS
            excursion < 30 && endBg in 1..180 -> MealAssessment.PASST_GUT
            excursion > 60 && endBg > 180 -> MealAssessment.ZU_WENIG_BOLUS
            // plateauHighMin counts 5 minutes per reading above 180, so 90 minutes means more than
            // 18 such readings.
            excursion > 40 && plateauHighMin > 90 -> MealAssessment.ZU_WENIG_BOLUS
            peakBg > 180 && peakMin > 60 -> MealAssessment.LANGSAME_WIRKUNG
            // peakMin 0, a peak at the meal time itself, is excluded here.
            peakMin in 1..20 && totalBolus > 0 && excursion > 30 -> MealAssessment.ZU_SPAET_GESPRITZT
            else -> MealAssessment.PASST_GUT
        }

        /**
         * pointFactor saturates at 30 readings and rangeFactor at an 80 mg/dL rise. Example: 24
         * readings and a 40 rise give 0.6·0.8 + 0.4·0.5 = 0.68.
         */
        val pointFactor = (postPoints / 30.0).coerceAtMost(1.0)
        val rangeFactor = (abs(peakBg - baseline) / 80.0).coerceAtMost(1.0)
        val confidence = (0.6 * pointFactor + 0.4 * rangeFactor).coerceIn(0.0, 1.0)

        // K+2h..K+6h: niedrigster Wert.
        val (lateMin, lateMinAt) = findLateMin(ctx.bgPoints, ctx.mealMs)
        /**
         * The end reading lies inside the peak window, so this drop per unit is never negative.
         * Example: peak 200, end 140, 4 IE give 15.
         */
        val dropPerUnit = if (totalBolus > 0 && endBg > 0) {
            (peakBg - endBg) / totalBolus
        } else null
        /**
         * Truncates toward zero, so 45 expected of 60 g gives 75.
         */
        val effectivePct = if (expectedCarbs != null && ctx.carbsG > 0) {
            ((expectedCarbs.toDouble() / ctx.carbsG) * 100.0).toInt()
        } else null

        val corrIe = computeCorrectionInsulin(ctx, peakMin)
        return MealAssessmentResult(
            assessment = assessment,
            peakBgMgDl = peakBg,
            peakMinAfter = peakMin,
            baselineBgMgDl = baseline,
            totalBolusIE = totalBolus,
            expectedCarbsFromBolus = expectedCarbs,
            didHypoEvent = didHypo,
            confidence = confidence,
            excursionMgDl = excursion,
            dropPerUnitMgDl = dropPerUnit,
            effectiveBolusPct = effectivePct,
            endBgMgDl = endBg,
            endBgMinAfter = endBgMin,
            lateMinBgMgDl = lateMin,
            lateMinMinAfter = lateMinAt,
            correctionInsulinIE = corrIe,
        )
    }

    fun aggregateAssessments(results: List<MealAssessmentResult>): AggregatedInsight {
        val usable = results.filter { it.assessment != MealAssessment.UNZUREICHENDE_DATEN }
        if (usable.isEmpty()) {
            return AggregatedInsight(
                dominantAssessment = MealAssessment.UNZUREICHENDE_DATEN,
                supportingMeals = 0,
                totalMeals = results.size,
                confidence = 0.0,
            )
        }
        val counts = usable.groupingBy { it.assessment }.eachCount()
        // counts is non-empty because usable is, so maxByOrNull cannot return null here.
        val dominant = counts.maxByOrNull { it.value }!!.key
        val supporting = counts[dominant] ?: 0
        val avgConfidence = usable.map { it.confidence }.average()
        // Example: 6 of 10 usable meals agree and the mean confidence is 0.7, giving 0.5·0.7 +
        // 0.5·0.6 = 0.65.
        val patternStrength = supporting.toDouble() / usable.size
        return AggregatedInsight(
            dominantAssessment = dominant,
            supportingMeals = supporting,
            totalMeals = usable.size,
            confidence = (0.5 * avgConfidence + 0.5 * patternStrength).coerceIn(0.0, 1.0),
        )
    }

    /**
     * Summe der Boli ab K+30 min bis zur Erholung (erster Wert <= 180 nach
     * dem Peak, sonst K+4h) — Korrektur-Insulin.
     */
    private fun computeCorrectionInsulin(ctx: MealContext, peakMin: Int): Double {
        val mealMs = ctx.mealMs
        val correctionStart = mealMs + 30 * 60_000L
        val peakMs = mealMs + peakMin * 60_000L
        // Recovery is the earliest reading after the peak at or below 180, even beyond 4 h;
        // without one, it is K+4h. Example: peak at 70 min and recovery at 150 min sum the boluses
        // from 30 to 150 min.
        val recoveryMs = ctx.bgPoints.filter { it.timeMs > peakMs && it.sgvMgDl <= 180 }
            .minByOrNull { it.timeMs }?.timeMs ?: (mealMs + 4 * 60 * 60_000L)
        // Returns 0 when recovery comes before K+30 min, which keeps the range from being empty or
        // reversed.
        return if (recoveryMs < correctionStart) 0.0 else
            ctx.boluses.filter { it.timeMs in correctionStart..recoveryMs }.sumOf { it.insulinIE }
    }

    // ── Internes ────────────────────────────────────────────────────────────

    private fun computeBaseline(points: List<BgPoint>, mealMs: Long): Int {
        // Both ends are inclusive, and the mean is rounded: 120, 124 and 130 give 125.
        val from = mealMs - 30 * 60_000L
        val to = mealMs - 5 * 60_000L
        val pre = points.filter { it.timeMs in from..to }
        if (pre.isEmpty()) return 0
        return (pre.sumOf { it.sgvMgDl }.toDouble() / pre.size).roundToInt()
    }

    private fun findPeak(points: List<BgPoint>, mealMs: Long): Pair<Int, Int> {
        val from = mealMs
        val to = mealMs + 4 * 60 * 60_000L
        val post = points.filter { it.timeMs in from..to }
        // 0 to 0 marks an empty window. Among equal maxima maxByOrNull picks the first in list
        // order, and minutes are truncated.
        if (post.isEmpty()) return 0 to 0
        val peakPoint = post.maxByOrNull { it.sgvMgDl }!!
        val peakMin = ((peakPoint.timeMs - mealMs) / 60_000L).toInt()
        return peakPoint.sgvMgDl to peakMin
    }

    private fun endOfWindow(points: List<BgPoint>, mealMs: Long): Pair<Int, Long> {
        val from = mealMs + 3 * 60 * 60_000L
        val to = mealMs + 4 * 60 * 60_000L
        val tail = points.filter { it.timeMs in from..to }
        if (tail.isEmpty()) return 0 to 0L
        // Takes the latest reading by timestamp, not the last one in the list.
        val last = tail.maxByOrNull { it.timeMs }!!
        return last.sgvMgDl to last.timeMs
    }

    private fun findLateMin(points: List<BgPoint>, mealMs: Long): Pair<Int, Int> {
        val from = mealMs + 2 * 60 * 60_000L
        // This window reaches 6 h, past the 4 h used by every other measure, to catch late lows.
        val to = mealMs + 6 * 60 * 60_000L
        val window = points.filter { it.timeMs in from..to }
        if (window.isEmpty()) return 0 to 0
        val lo = window.minByOrNull { it.sgvMgDl }!!
        return lo.sgvMgDl to ((lo.timeMs - mealMs) / 60_000L).toInt()
    }

    private fun hadHypoEvent(points: List<BgPoint>, mealMs: Long): Boolean {
        val from = mealMs
        val to = mealMs + 4 * 60 * 60_000L
        // The threshold is inclusive, so a reading of exactly 70 counts as a hypo.
        return points.any { it.timeMs in from..to && it.sgvMgDl <= 70 }
    }

    private fun minutesAbove(points: List<BgPoint>, mealMs: Long, threshold: Int): Int {
        val from = mealMs
        val to = mealMs + 4 * 60 * 60_000L
        // Each reading above the threshold (strictly) is taken as 5 minutes, assuming a 5-minute
        // sensor interval: 20 readings give 100.
        return points.count { it.timeMs in from..to && it.sgvMgDl > threshold } * 5
    }

    private fun expectedCarbsFromBolus(ctx: MealContext, totalBolus: Double): Int? {
        if (totalBolus <= 0) return null
        val profile = ctx.profile ?: return null
        val timeOfDay = formatHhmm(ctx.mealMs)
        // A null carb ratio for that time makes the result null, which also leaves
        // effectiveBolusPct null in assess.
        val icr = profile.carbratio.findValueAt(timeOfDay) ?: return null
        // The carb ratio is grams per unit, so 4 IE at 10 g/IE gives 40 g.
        return (totalBolus * icr).roundToInt()
    }

    private fun formatHhmm(ms: Long): String {
        val instant = Instant.fromEpochMilliseconds(ms)
        // Uses the device's default zone, so the same mealMs can match different profile entries
        // on devices set to other zones; 7:05 becomes "07:05".
        val ldt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        val hh = ldt.hour.toString().padStart(2, '0')
        val mm = ldt.minute.toString().padStart(2, '0')
        return "$hh:$mm"
    }
}
