/*
 * Derives meal and correction statistics from blood-glucose curves and treatment logs.
 * extractCleanCorrections keeps the correction boluses that have no carbs or other insulin near
 * them. It pairs each kept bolus with readings before and three hours after, so the glucose drop
 * per unit can be judged. compute and computePeriod both pass meal curves through aggregate, which
 * collects peak, baseline, prebolus, implied ratio and drop figures. They then report medians,
 * compared with profile carb-ratio and sensitivity values looked up at a clock time. computePeriod
 * also splits meals into meal-type buckets and summarizes food-free drift per six-hour window.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.BasalDriftFinding
import de.be10.carbcam.shared.api.BgCurveBucketFinding
import de.be10.carbcam.shared.api.BgCurveComputedFindings
import de.be10.carbcam.shared.api.BgCurvePeriodFindings
import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.api.SharedNsProfileEntry
import de.be10.carbcam.shared.api.findValueAt
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object SharedDoctorMetrics {

    data class MealInput(
        val carbsG: Int,
        val bolusU: Double,
        val bolusFirstRelMin: Int?,
        val curve: List<BgCurveSample>
    )

    data class TimedMealInput(val mealMs: Long, val input: MealInput)

    /**
     * Per-group accumulator filled by aggregate; count covers every meal, while each list gets an
     * entry only from meals that have the data for it, so list sizes can differ from count.
     */
    private class Agg {
        var count: Int = 0
        var over180: Int = 0
        val peaks: MutableList<Int> = mutableListOf()
        val timesToPeak: MutableList<Int> = mutableListOf()
        val prebolus: MutableList<Int> = mutableListOf()
        val impliedIcrs: MutableList<Double> = mutableListOf()
        val baselines: MutableList<Int> = mutableListOf()
        val dropsPerUnit: MutableList<Double> = mutableListOf()
    }

    data class TimedBg(val timeMs: Long, val mgDl: Int)

    data class TimedTreatment(
        val timeMs: Long,
        val insulin: Double?,
        val carbs: Double?,
        val isTempBasal: Boolean = false
    )

    data class CleanCorrectionSample(
        val timeMs: Long,
        val bolusU: Double,
        val preBgMgDl: Int,
        val post3hBgMgDl: Int,
        val minBg0to4hMgDl: Int?
    )

    /**
     * Window constants are in minutes and are turned into milliseconds with 60_000L; the range
     * limits are mg/dL of drop per unit of insulin.
     */
    private const val ISF_PRE_BG_WINDOW_MIN = 10
    private const val ISF_POST_BG_WINDOW_MIN = 35
    private const val ISF_CARB_BLOCK_PRE_MIN = 30
    private const val ISF_CARB_BLOCK_POST_MIN = 180
    private const val ISF_STACK_BLOCK_PRE_MIN = 15
    private const val ISF_STACK_BLOCK_POST_MIN = 180
    private const val ISF_MIN_BOLUS_U = 0.2
    private const val ISF_MIN_STACK_BOLUS_U = 0.2
    private const val ISF_MIN_CARB_FOR_BLOCK_G = 5.0
    private const val ISF_MIN_DROP_MGDL = 10
    private const val ISF_MIN_RANGE_MGDL_PER_U = 5.0
    private const val ISF_MAX_RANGE_MGDL_PER_U = 300.0

    /** Filters out confounded correction boluses (carbs nearby, stacking, no real range). */
    fun extractCleanCorrections(
        treatments: List<TimedTreatment>,
        bg: List<TimedBg>
    ): List<CleanCorrectionSample> {
        // The whole treatment list, not only boluses, is sorted and scanned, so carb-only entries
        // and other insulin entries can block a candidate.
        if (treatments.isEmpty() || bg.isEmpty()) return emptyList()
        val bolusesSorted = treatments.sortedBy { it.timeMs }
        val bgSorted = bg.sortedBy { it.timeMs }
        val out = mutableListOf<CleanCorrectionSample>()
        for ((idx, t) in bolusesSorted.withIndex()) {
            val ins = t.insulin ?: 0.0
            val carbs = t.carbs ?: 0.0
            // A candidate needs at least 0.2 U, no carbs on the same entry, and must not be a temp
            // basal.
            if (ins < ISF_MIN_BOLUS_U) continue
            if (carbs > 0.0 || t.isTempBasal) continue
            val tMs = t.timeMs
            val carbBlockStart = tMs - ISF_CARB_BLOCK_PRE_MIN * 60_000L
            val carbBlockEnd   = tMs + ISF_CARB_BLOCK_POST_MIN * 60_000L
            // Stacking counts boluses from 15 min before to 180 min after this one; other entries
            // also block if they carry at least 5 g carbs from 30 min before to 180 min after.
            val stackBlockStart = tMs - ISF_STACK_BLOCK_PRE_MIN * 60_000L
            val stackBlockEnd   = tMs + ISF_STACK_BLOCK_POST_MIN * 60_000L
            var blocked = false
            for ((j, other) in bolusesSorted.withIndex()) {
                if (j == idx) continue
                if (other.timeMs < carbBlockStart) continue
                // Both blocking windows end 180 min after the bolus, and the list is time-sorted,
                // so later entries cannot block and the scan stops.
                if (other.timeMs > max(carbBlockEnd, stackBlockEnd)) break
                val oCarbs = other.carbs ?: 0.0
                val oIns   = other.insulin ?: 0.0
                if (oCarbs >= ISF_MIN_CARB_FOR_BLOCK_G && other.timeMs in carbBlockStart..carbBlockEnd) {
                    blocked = true; break
                }
                if (oIns >= ISF_MIN_STACK_BOLUS_U && other.timeMs in stackBlockStart..stackBlockEnd) {
                    blocked = true; break
                }
            }
            if (blocked) continue
            // Takes the reading closest to the bolus time within 10 min either side; if there is
            // none, the bolus is skipped.
            val preBg = bgSorted
                .filter { it.timeMs in tMs - ISF_PRE_BG_WINDOW_MIN * 60_000L ..
                                       tMs + ISF_PRE_BG_WINDOW_MIN * 60_000L }
                .minByOrNull { abs(it.timeMs - tMs) } ?: continue
            val postTarget = tMs + 3 * 3_600_000L
            // Takes the reading closest to bolus time plus 3 h within 35 min either side.
            val postBg = bgSorted
                .filter { it.timeMs in (postTarget - ISF_POST_BG_WINDOW_MIN * 60_000L)..
                                       (postTarget + ISF_POST_BG_WINDOW_MIN * 60_000L) }
                .minByOrNull { abs(it.timeMs - postTarget) } ?: continue
            val drop = preBg.mgDl - postBg.mgDl
            if (drop < ISF_MIN_DROP_MGDL) continue
            // Example: 2 U with pre 220 and post 160 gives a drop of 60 and a range of 30 mg/dL
            // per U. That is kept, since it is at least 10 mg/dL and inside 5..300.
            val range = drop / ins
            if (range < ISF_MIN_RANGE_MGDL_PER_U) continue
            if (range > ISF_MAX_RANGE_MGDL_PER_U) continue
            val hypoEnd = tMs + 4 * 3_600_000L
            // Lowest reading from the bolus to 4 h after; null when no reading falls in that span,
            // and the sample is still kept.
            val minBg4h = bgSorted
                .filter { it.timeMs in tMs..hypoEnd }
                .minByOrNull { it.mgDl }
                ?.mgDl
            out.add(CleanCorrectionSample(tMs, ins, preBg.mgDl, postBg.mgDl, minBg4h))
        }
        return out
    }

    private fun aggregate(meals: List<MealInput>): Agg {
        val a = Agg()
        for (m in meals) {
            a.count += 1
            // Baseline is the rounded mean of readings from 30 min before the meal up to, but not
            // including, minute 1.
            val pre = m.curve.filter { it.rel_min >= -30 && it.rel_min < 1 }
            if (pre.isNotEmpty()) a.baselines.add((pre.map { it.bg_mg_dl }.average()).roundToInt())
            val post = m.curve.filter { it.rel_min >= 0 }
            // The peak is the highest reading at or after minute 0; on equal values maxByOrNull
            // keeps the first.
            val peakSample = post.maxByOrNull { it.bg_mg_dl }
            if (peakSample != null) {
                a.peaks.add(peakSample.bg_mg_dl)
                a.timesToPeak.add(peakSample.rel_min)
                if (peakSample.bg_mg_dl > 180) a.over180 += 1
                if (m.bolusU > 0) {
                    // Drop per unit uses the last post-meal reading, by rel_min, as the end value,
                    // and only counts when the peak is above it. Example: peak 200, end 140, 3 U
                    // gives 20.0.
                    val endBg = post.maxByOrNull { it.rel_min }?.bg_mg_dl
                    if (endBg != null && peakSample.bg_mg_dl > endBg) {
                        a.dropsPerUnit.add((peakSample.bg_mg_dl - endBg).toDouble() / m.bolusU)
                    }
                }
            }
            if (m.bolusFirstRelMin != null) a.prebolus.add(m.bolusFirstRelMin)
            // Int divided by Double gives a Double ratio, for example 60 g over 5 U gives 12.0 g
            // per U.
            if (m.bolusU > 0 && m.carbsG > 0) a.impliedIcrs.add(m.carbsG / m.bolusU)
        }
        return a
    }

    fun compute(
        meals: List<MealInput>,
        carbratio: List<SharedNsProfileEntry>,
        anchorHhmm: String
    ): BgCurveComputedFindings? {
        // Returns null rather than empty findings when there are no meals.
        if (meals.isEmpty()) return null
        val a = aggregate(meals)
        val profileIcr = if (carbratio.isNotEmpty() && anchorHhmm.isNotEmpty())
            carbratio.findValueAt(anchorHhmm) else null
        val d1 = medianDouble(a.impliedIcrs)
        // Every avg_ field is filled with a median, and pct_over_180 uses integer division, so 2
        // of 3 peaks gives 66.
        return BgCurveComputedFindings(
            meal_count = a.count,
            avg_peak_mg_dl = medianInt(a.peaks),
            pct_over_180 = if (a.peaks.isEmpty()) null else (a.over180 * 100 / a.peaks.size),
            avg_time_to_peak_min = medianInt(a.timesToPeak),
            avg_first_bolus_to_meal_min = medianInt(a.prebolus),
            implied_icr = d1?.let { it -> round1(it) },
            profile_icr_at_anchor = profileIcr?.let { it -> round1(it) },
            avg_pre_meal_bg = medianInt(a.baselines)
        )
    }

    /**
     * Reference clock time per meal type for profile lookups; SNACK maps to null, so snack buckets
     * get no profile ICR or ISF.
     */
    private val BUCKET_REF_HHMM: Map<SharedMealType, String?> = mapOf(
        SharedMealType.BREAKFAST to "07:00",
        SharedMealType.LUNCH to "12:00",
        SharedMealType.AFTERNOON to "15:00",
        SharedMealType.DINNER to "19:00",
        SharedMealType.NIGHT to "23:00",
        SharedMealType.SNACK to null
    )

    fun computePeriod(
        meals: List<TimedMealInput>,
        carbratio: List<SharedNsProfileEntry>,
        overnightDriftsMgDl: List<Int>,
        days: Int,
        sens: List<SharedNsProfileEntry> = emptyList(),
        foodFreeDriftsByWindow: Map<String, List<Int>> = emptyMap()
    ): BgCurvePeriodFindings {
        // Meal type is chosen by the classifier from meal time and carb amount; the result keys
        // the buckets below.
        val grouped = meals.groupBy { SharedMealTypeClassifier.classify(it.mealMs, it.input.carbsG) }
        val bucketOrder = listOf(
            SharedMealType.BREAKFAST, SharedMealType.LUNCH, SharedMealType.AFTERNOON,
            SharedMealType.DINNER, SharedMealType.NIGHT, SharedMealType.SNACK
        )
        // Buckets come out in the fixed order listed, and types with no meals are left out.
        val buckets = bucketOrder.mapNotNull { type ->
            val group = grouped[type].orEmpty()
            if (group.isEmpty()) return@mapNotNull null
            val agg = aggregate(group.map { it.input })
            val refHhmm = BUCKET_REF_HHMM[type]
            val profileIcr = if (refHhmm != null && carbratio.isNotEmpty()) carbratio.findValueAt(refHhmm) else null
            val sensAtRef = if (refHhmm != null && sens.isNotEmpty()) sens.findValueAt(refHhmm) else null
            BgCurveBucketFinding(
                label = SharedMealTypeClassifier.localizedLabel(type),
                meal_count = agg.count,
                median_peak_mg_dl = medianInt(agg.peaks),
                pct_peak_over_180 = if (agg.peaks.isEmpty()) null else agg.over180 * 100 / agg.peaks.size,
                median_time_to_peak_min = medianInt(agg.timesToPeak),
                median_prebolus_min = medianInt(agg.prebolus),
                median_implied_icr = medianDouble(agg.impliedIcrs)?.let {
                    it.let { it -> round1(it) }
                },
                profile_icr = profileIcr?.let { it.let { it -> round1(it) } },
                median_drop_per_unit_mg_dl = medianDouble(agg.dropsPerUnit)?.let { it.let { it -> round1(it) } },
                profile_isf = sensAtRef?.let { it.let { it -> round1(it) } },
                bucket_key = type.key
            )
        }
        // Fixed window order; windows without any food-free drift values are omitted.
        val driftOrder = listOf("00-06", "06-12", "12-18", "18-24")
        val basalDrifts = driftOrder.mapNotNull { key ->
            val drifts = foodFreeDriftsByWindow[key].orEmpty()
            if (drifts.isEmpty()) return@mapNotNull null
            medianInt(drifts)?.let { BasalDriftFinding(key, it, drifts.size) }
        }
        // The overnight median is null when there are no nights, while overnight_nights still
        // reports 0.
        return BgCurvePeriodFindings(
            days = days,
            total_meals = meals.size,
            buckets = buckets,
            overnight_drift_mg_dl = medianInt(overnightDriftsMgDl),
            overnight_nights = overnightDriftsMgDl.size,
            basal_drifts = basalDrifts
        )
    }

    /** Rounds to one decimal place. */
    private fun round1(value: Double): Double =
        (10.0 * value).roundToInt() / 10.0

    /**
     * For an even count the two middle values are averaged and rounded, with roundToInt rounding
     * halves upward, so [100, 101] gives 101.
     */
    private fun medianInt(xs: List<Int>): Int? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val mid = s.size / 2
        return if (s.size % 2 == 1) s[mid] else ((s[mid - 1] + s[mid]) / 2.0).roundToInt()
    }

    /**
     * Same median rule as medianInt but without rounding, so [10.0, 13.0] gives 11.5.
     */
    private fun medianDouble(xs: List<Double>): Double? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val mid = s.size / 2
        return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2.0
    }
}
