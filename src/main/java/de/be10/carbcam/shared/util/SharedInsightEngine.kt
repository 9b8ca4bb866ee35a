/*
 * Turns a list of per-meal glucose samples into ready-to-show insights, each a message key plus
 * string arguments for the UI. compute runs the detectors below in a fixed order. Each detector
 * reads the same input list and returns one insight, several, or none, and compute drops any whose
 * dismissKey the caller has already dismissed. Several detectors group meals by local hour,
 * weekday or date using the device's current system time zone, so the same samples can give
 * different results on devices in other zones.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.util.SharedMealNutritionCorrelator.MealAssessment
import java.time.DayOfWeek
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object SharedInsightEngine {

    enum class InsightId {
        TIME_OF_DAY, DOW_OUTLIER, FAT_DELAY, CLUSTER_PEAK, TREND_TIR,
        ANOMALY_TOP_SPIKE, CLUSTER_PERSISTENT_HIGH, CLUSTER_LATE_DROP,
        PREBOLUS_TIMING, HYPO_CLUSTER
    }

    /**
     * Zero in peakMgDl, lateMinMgDl or lowMgDl means no value; the detectors filter on values
     * above zero before using those fields.
     */
    data class MealSample(
        val mealMs: Long,
        val assessment: MealAssessment,
        val peakMgDl: Int,
        val fatRatio: Double = 0.0,
        val cluster: String? = null,
        val peakMinAfter: Int = 0,
        val baselineMgDl: Int = 0,
        /** Später CGM-Tiefstwert nach der Mahlzeit in mg/dL. */
        val lateMinMgDl: Int = 0,
        /** Minuten nach Mahlzeitbeginn, wann lateMinMgDl erreicht wurde. */
        val lateMinMinAfter: Int = 0,
        /** Minuten Bolus relativ zum Mahlzeit-Start: negativ = vorher,
         *  positiv = nachher, Int.MIN_VALUE = kein Bolus. */
        val prebolusMin: Int = Int.MIN_VALUE,
        /** CGM-Tiefstwert nach der Mahlzeit in mg/dL. */
        val lowMgDl: Int = 0
    )

    /**
     * dismissKey is matched against the caller's dismissedIds; keys that embed a cluster, weekday,
     * date or delta let one occurrence be dismissed without silencing the others of that kind.
     */
    data class Insight(
        val id: InsightId,
        val severity: Severity,
        val titleKey: String,
        val bodyArgs: List<String>,
        val evidenceCount: Int,
        val sparkline: List<Double> = emptyList(),
        val dismissKey: String
    )

    enum class Severity { INFO, WARN, HIGHLIGHT }

    /**
     * Minimum group sizes per detector; MIN_TIR_DELTA_PP is measured in percentage points of time
     * in range.
     */
    private const val MIN_BUCKET = 4
    private const val MIN_DOW = 5
    private const val MIN_FAT_DELAY = 4
    private const val MIN_CLUSTER = 5
    private const val MIN_TIR_DELTA_PP = 5
    // Mindest-Effekt in mg/dL für das Pre-Bolus-Muster.
    private const val MIN_PEAK_DELTA = 15
    // Mindest-Samples für die Pre-Bolus-Vergleichsgruppen.
    private const val MIN_PREBOLUS = 4
    // Mindestanzahl Lows pro Cluster für einen Hypo-Cluster-Hinweis.
    private const val MIN_HYPO = 3
    // Grenze in mg/dL, unter der ein Wert als Low zählt.
    private const val HYPO_THRESHOLD = 70

    /**
     * The result keeps the call order below, so UI ordering follows detector order rather than
     * severity.
     */
    fun compute(
        samples: List<MealSample>,
        prevPeriodTirPct: Double? = null,
        curPeriodTirPct: Double? = null,
        dismissedIds: Set<String> = emptySet()
    ): List<Insight> {
        val out = mutableListOf<Insight>()
        // With no samples the TIR trend is skipped too, even when both period values are given.
        if (samples.isEmpty()) return out
        timeOfDayInsight(samples)?.let { i -> if (i.dismissKey !in dismissedIds) out.add(i) }
        dowOutlierInsight(samples)?.let { i -> if (i.dismissKey !in dismissedIds) out.add(i) }
        fatDelayInsight(samples)?.let { i -> if (i.dismissKey !in dismissedIds) out.add(i) }
        clusterPeakInsight(samples)?.let { i -> if (i.dismissKey !in dismissedIds) out.add(i) }
        trendTirInsight(prevPeriodTirPct, curPeriodTirPct)?.let { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        anomalyTopSpikeInsight(samples)?.let { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        clusterPersistentHighInsights(samples).forEach { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        clusterLateDropInsights(samples).forEach { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        prebolusTimingInsight(samples)?.let { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        hypoClusterInsights(samples).forEach { i ->
            if (i.dismissKey !in dismissedIds) out.add(i)
        }
        return out
    }

    /**
     * Compares mean peaks of early-bolus meals (bolus at least 10 min before eating) with meals
     * bolused between 5 min before and 10 min after; e.g. early mean 170 and late mean 195 give
     * delta 25, which clears MIN_PEAK_DELTA.
     */
    private fun prebolusTimingInsight(samples: List<MealSample>): Insight? {
        val bolusSamples = samples.filter {
            // Missing boluses and boluses more than 10 min after the meal are dropped; meals
            // bolused 6 to 9 min early still count toward the 8-sample minimum but fall into
            // neither group.
            it.prebolusMin != Int.MIN_VALUE && it.peakMgDl > 0 &&
                it.prebolusMin <= 10
        }
        if (bolusSamples.size < 8) return null
        val early = bolusSamples.filter { it.prebolusMin <= -10 }
        val lateOrAt = bolusSamples.filter { it.prebolusMin in -5..10 }
        if (early.size < MIN_PREBOLUS || lateOrAt.size < MIN_PREBOLUS) return null
        val early_peak = early.map { it.peakMgDl }.average()
        val later_peak = lateOrAt.map { it.peakMgDl }.average()
        // Truncated toward zero, so a 14.9 mg/dL difference becomes 14 and is rejected.
        val delta = (later_peak - early_peak).toInt()
        if (delta < MIN_PEAK_DELTA) return null
        // Mean lead time, made positive: early boluses at -15 and -20 min average -17.5 and give
        // 17.
        val onsetMin = (-early.map { it.prebolusMin }.average()).toInt()
        return Insight(
            id = InsightId.PREBOLUS_TIMING,
            severity = Severity.HIGHLIGHT,
            titleKey = "insightPrebolusTimingTitle",
            bodyArgs = listOf(
                onsetMin.toString(),
                delta.toString(),
                early_peak.toInt().toString(),
                later_peak.toInt().toString()
            ),
            evidenceCount = early.size + lateOrAt.size,
            dismissKey = "PREBOLUS_TIMING"
        )
    }

    /**
     * Flags a cluster when at least MIN_HYPO meals dipped below HYPO_THRESHOLD and those make up
     * at least 40% of the cluster's meals that have any low reading.
     */
    private fun hypoClusterInsights(samples: List<MealSample>): List<Insight> {
        // lowMgDl of 0 is excluded as missing, so only 1 to 69 counts as a low.
        val withLow = samples.filter { !it.cluster.isNullOrBlank() && it.lowMgDl in 1 until HYPO_THRESHOLD }
        val byCluster = withLow.groupBy { it.cluster!! }
        val totalByCluster = samples.filter { !it.cluster.isNullOrBlank() && it.lowMgDl > 0 }
            .groupBy { it.cluster!! }
            .mapValues { (_, list) -> list.size }
        val out = mutableListOf<Insight>()
        byCluster.forEach { (cluster, list) ->
            if (list.size < MIN_HYPO) return@forEach
            val total = totalByCluster[cluster] ?: list.size
            // Example: 3 lows out of 7 meals is about 0.43 and passes; 3 out of 8 is 0.375 and is
            // skipped.
            if (list.size.toDouble() / total < 0.4) return@forEach
            val minLow = list.minOf { it.lowMgDl }
            out.add(
                Insight(
                    id = InsightId.HYPO_CLUSTER,
                    severity = Severity.WARN,
                    titleKey = "insightHypoClusterTitle",
                    bodyArgs = listOf(cluster, list.size.toString(), total.toString(), minLow.toString()),
                    evidenceCount = total,
                    dismissKey = "HYPO_CLUSTER|$cluster"
                )
            )
        }
        return out
    }

    /** Pro Cluster ≥4 Samples: Anteil an Mahlzeiten mit Peak >180 und
     *  Peak-Zeit 30–180 min beträgt mindestens 70%. */
    private fun clusterPersistentHighInsights(samples: List<MealSample>): List<Insight> {
        val withCluster = samples.filter { !it.cluster.isNullOrBlank() && it.peakMgDl > 0 }
        val groups = withCluster.groupBy { it.cluster!! }.filter { it.value.size >= 4 }
        val out = mutableListOf<Insight>()
        groups.forEach { (cluster, list) ->
            val high = list.count { it.peakMgDl > 180 && it.peakMinAfter in 30..180 }
            // Example: 4 of 5 meals high is 0.8 and passes; 3 of 5 is 0.6 and is skipped.
            if (high.toDouble() / list.size < 0.7) return@forEach
            val avgPeak = list.map { it.peakMgDl }.average().toInt()
            // Averages the peak time of every meal in the cluster, including those outside the 30
            // to 180 min window.
            val avgPeakMin = list.map { it.peakMinAfter }.average().toInt()
            out.add(
                Insight(
                    id = InsightId.CLUSTER_PERSISTENT_HIGH,
                    severity = Severity.WARN,
                    titleKey = "insightClusterPersistentHighTitle",
                    bodyArgs = listOf(cluster, high.toString(), list.size.toString(), avgPeak.toString(), avgPeakMin.toString()),
                    evidenceCount = list.size,
                    dismissKey = "CLUSTER_PERSISTENT_HIGH|$cluster"
                )
            )
        }
        return out
    }

    /** Pro Cluster ≥4 Samples: Anteil mit lateMin < 80 zwischen 200 und
     *  360 min nach Mahlzeitbeginn beträgt mindestens 60%. */
    private fun clusterLateDropInsights(samples: List<MealSample>): List<Insight> {
        val withCluster = samples.filter { !it.cluster.isNullOrBlank() && it.lateMinMgDl > 0 }
        val groups = withCluster.groupBy { it.cluster!! }.filter { it.value.size >= 4 }
        val out = mutableListOf<Insight>()
        groups.forEach { (cluster, list) ->
            val late = list.count { it.lateMinMgDl < 80 && it.lateMinMinAfter in 200..360 }
            // Example: 4 of 6 meals with a late drop is about 0.67 and passes; 3 of 6 is 0.5 and
            // is skipped.
            if (late.toDouble() / list.size < 0.6) return@forEach
            // Late minimums above 200 are left out of the displayed average; the meals that passed
            // the 60% test always leave this list non-empty.
            val avgLateMin = list.filter { it.lateMinMgDl in 1..200 }
                .map { it.lateMinMgDl }.average().toInt()
            val avgLateAt = list.filter { it.lateMinMinAfter > 0 }
                .map { it.lateMinMinAfter }.average().toInt()
            out.add(
                Insight(
                    id = InsightId.CLUSTER_LATE_DROP,
                    severity = Severity.WARN,
                    titleKey = "insightClusterLateDropTitle",
                    bodyArgs = listOf(cluster, late.toString(), list.size.toString(), avgLateMin.toString(), avgLateAt.toString()),
                    evidenceCount = list.size,
                    dismissKey = "CLUSTER_LATE_DROP|$cluster"
                )
            )
        }
        return out
    }

    /** "Heute hat einen Top-3-Spike" — vergleicht den höchsten heutigen Peak
     *  mit allen Peaks. Schwelle ≥220 mg/dL. */
    private fun anomalyTopSpikeInsight(samples: List<MealSample>): Insight? {
        // At least 10 samples are needed so that a rank among all peaks means something; rank is
        // compared against every sample, today's included.
        if (samples.size < 10) return null
        // Today is the calendar date in the system time zone at call time, so results change at
        // local midnight.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val todayPeaks = samples.filter { s ->
            val d = Instant.fromEpochMilliseconds(s.mealMs)
                .toLocalDateTime(TimeZone.currentSystemDefault()).date
            d == today && s.peakMgDl > 0
        }
        if (todayPeaks.isEmpty()) return null
        val topPeak = todayPeaks.maxByOrNull { it.peakMgDl } ?: return null
        if (topPeak.peakMgDl < 220) return null
        val allPeaks = samples.map { it.peakMgDl }.filter { it > 0 }.sortedDescending()
        // Re-checked because samples without a peak do not count toward the ranking.
        if (allPeaks.size < 10) return null
        // indexOf finds the first equal value in the descending list, so ties share the better
        // rank: with peaks 250, 240, 230, 230, a top peak of 230 ranks 3.
        val rank = allPeaks.indexOf(topPeak.peakMgDl) + 1
        if (rank > 3) return null
        // The dismiss key includes today's date, so a dismissed spike notice can return on a later
        // day.
        return Insight(
            id = InsightId.ANOMALY_TOP_SPIKE,
            severity = Severity.WARN,
            titleKey = "insightAnomalySpikeTitle",
            bodyArgs = listOf(topPeak.peakMgDl.toString(), rank.toString(), allPeaks.size.toString()),
            evidenceCount = allPeaks.size,
            dismissKey = "ANOMALY_TOP_SPIKE|$today"
        )
    }

    /**
     * Counts only meals whose assessment is neither PASST_GUT nor UNZUREICHENDE_DATEN, finds the
     * time-of-day bucket with the most of them, and reports its most frequent assessment.
     */
    private fun timeOfDayInsight(samples: List<MealSample>): Insight? {
        val nonPasst = samples.filter {
            it.assessment != MealAssessment.PASST_GUT && it.assessment != MealAssessment.UNZUREICHENDE_DATEN
        }
        if (nonPasst.size < MIN_BUCKET) return null
        val byBucket = nonPasst.groupBy { todBucket(it.mealMs) }
        // On equal counts maxByOrNull keeps the first bucket in groupBy order, which is the order
        // buckets first appear in samples.
        val hotBucket = byBucket.maxByOrNull { (_, list) -> list.size } ?: return null
        if (hotBucket.value.size < MIN_BUCKET) return null
        // The bucket has at least MIN_BUCKET entries here, so the non-null assertion cannot fail.
        val topAssessment = hotBucket.value.groupingBy { it.assessment }.eachCount().maxByOrNull { it.value }!!.key
        return Insight(
            id = InsightId.TIME_OF_DAY,
            severity = Severity.WARN,
            titleKey = "insightTimeOfDayTitle",
            bodyArgs = listOf(
                bucketLabelKey(hotBucket.key),
                hotBucket.value.size.toString(),
                assessmentKey(topAssessment)
            ),
            evidenceCount = hotBucket.value.size,
            dismissKey = "TIME_OF_DAY|${hotBucket.key}|${topAssessment.name}"
        )
    }

    /**
     * Local hours 6–10 map to 0, 11–14 to 1, 15–17 to 2; everything else, including the night
     * hours 0–5, maps to 3.
     */
    private fun todBucket(ms: Long): Int {
        val h = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault()).hour
        return when {
            h in 6..10 -> 0
            h in 11..14 -> 1
            h in 15..17 -> 2
            else -> 3
        }
    }

    /**
     * Bucket indexes from todBucket map to UI label keys; any index other than 0–2 is labelled
     * evening.
     */
    private fun bucketLabelKey(b: Int): String = when (b) {
        0 -> "todMorning"
        1 -> "todNoon"
        2 -> "todAfternoon"
        else -> "todEvening"
    }

    /**
     * Finds the weekday whose share of problem meals is at least 20 percentage points above the
     * average share of qualifying weekdays.
     */
    private fun dowOutlierInsight(samples: List<MealSample>): Insight? {
        if (samples.size < MIN_DOW * 2) return null
        val byDow = samples.groupBy { dowOf(it.mealMs) }
        val nonPasstRate = byDow.mapValues { (_, list) ->
            val total = list.size.toDouble()
            val np = list.count { it.assessment != MealAssessment.PASST_GUT && it.assessment != MealAssessment.UNZUREICHENDE_DATEN }.toDouble()
            // Weekdays with fewer than MIN_DOW meals get -1.0, which the filter then removes, so
            // they affect neither the average nor the outlier.
            if (total < MIN_DOW) -1.0 else np / total
        }.filter { it.value >= 0.0 }
        if (nonPasstRate.isEmpty()) return null
        val avg = nonPasstRate.values.average()
        val outlier = nonPasstRate.maxByOrNull { it.value } ?: return null
        // The outlier is part of the average: rates 0.2, 0.3 and 0.7 give an average of 0.4, and
        // 0.7 clears 0.6.
        if (outlier.value < avg + 0.20) return null
        val byDowSamples = byDow[outlier.key] ?: return null
        // Seven rates from Monday to Sunday, with 0.0 for weekdays that had too few meals.
        val countByDow = DayOfWeek.entries.map { dow -> nonPasstRate[dow] ?: 0.0 }
        return Insight(
            id = InsightId.DOW_OUTLIER,
            severity = Severity.WARN,
            titleKey = "insightDowOutlierTitle",
            bodyArgs = listOf(dowKey(outlier.key), (outlier.value * 100).toInt().toString(), (avg * 100).toInt().toString()),
            evidenceCount = byDowSamples.size,
            sparkline = countByDow,
            dismissKey = "DOW_OUTLIER|${outlier.key.name}"
        )
    }

    /**
     * Weekday of the meal start in the system time zone.
     */
    private fun dowOf(ms: Long): DayOfWeek =
        Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault()).dayOfWeek

    private fun dowKey(d: DayOfWeek): String = when (d) {
        DayOfWeek.MONDAY -> "dowMon"
        DayOfWeek.TUESDAY -> "dowTue"
        DayOfWeek.WEDNESDAY -> "dowWed"
        DayOfWeek.THURSDAY -> "dowThu"
        DayOfWeek.FRIDAY -> "dowFri"
        DayOfWeek.SATURDAY -> "dowSat"
        DayOfWeek.SUNDAY -> "dowSun"
    }

    /**
     * A meal counts as high-fat when fatRatio exceeds 0.40; the insight needs at least
     * MIN_FAT_DELAY such meals and at least 40% of them assessed LANGSAME_WIRKUNG, e.g. 2 of 5 is
     * exactly 0.4 and passes.
     */
    private fun fatDelayInsight(samples: List<MealSample>): Insight? {
        val highFat = samples.filter { it.fatRatio > 0.40 }
        if (highFat.size < MIN_FAT_DELAY) return null
        val delayed = highFat.count { it.assessment == MealAssessment.LANGSAME_WIRKUNG }
        val pct = delayed.toDouble() / highFat.size
        if (pct < 0.40) return null
        return Insight(
            id = InsightId.FAT_DELAY,
            severity = Severity.INFO,
            titleKey = "insightFatDelayTitle",
            bodyArgs = listOf(delayed.toString(), highFat.size.toString(), (pct * 100).toInt().toString()),
            evidenceCount = highFat.size,
            dismissKey = "FAT_DELAY"
        )
    }

    /**
     * Reports only the single cluster with the highest mean peak among clusters with at least
     * MIN_CLUSTER meals, and only if that mean, truncated, is 180 or more.
     */
    private fun clusterPeakInsight(samples: List<MealSample>): Insight? {
        val withCluster = samples.filter { !it.cluster.isNullOrBlank() && it.peakMgDl > 0 }
        if (withCluster.size < MIN_CLUSTER) return null
        val groups = withCluster.groupBy { it.cluster!! }.filter { it.value.size >= MIN_CLUSTER }
        if (groups.isEmpty()) return null
        // A lower-ranked cluster above 180 is never reported while the worst one is below the
        // threshold, which cannot happen since the worst has the highest mean.
        val worst = groups.maxByOrNull { (_, list) -> list.map { it.peakMgDl }.average() } ?: return null
        val avgPeak = worst.value.map { it.peakMgDl }.average().toInt()
        if (avgPeak < 180) return null
        return Insight(
            id = InsightId.CLUSTER_PEAK,
            severity = Severity.WARN,
            titleKey = "insightClusterPeakTitle",
            bodyArgs = listOf(worst.key, avgPeak.toString(), worst.value.size.toString()),
            evidenceCount = worst.value.size,
            dismissKey = "CLUSTER_PEAK|${worst.key}"
        )
    }

    /**
     * Example: prev 62.0 and cur 70.5 give delta 8.5, which reaches MIN_TIR_DELTA_PP, counts as
     * better, and yields the dismiss key TREND_TIR|85.
     */
    private fun trendTirInsight(prev: Double?, cur: Double?): Insight? {
        if (prev == null || cur == null) return null
        val deltaPp = cur - prev
        // A change of exactly 5 points passes; 4.9 is ignored.
        if (kotlin.math.abs(deltaPp) < MIN_TIR_DELTA_PP) return null
        val better = deltaPp >= 0
        return Insight(
            id = InsightId.TREND_TIR,
            severity = if (better) Severity.HIGHLIGHT else Severity.WARN,
            titleKey = if (better) "insightTrendTirUpTitle" else "insightTrendTirDownTitle",
            bodyArgs = listOf(prev.toInt().toString(), cur.toInt().toString(), kotlin.math.abs(deltaPp).toInt().toString()),
            evidenceCount = 1,
            dismissKey = "TREND_TIR|${(deltaPp * 10).toInt()}"
        )
    }

    /**
     * UNZUREICHENDE_DATEN and any value not listed share the fallback key.
     */
    private fun assessmentKey(a: MealAssessment): String = when (a) {
        MealAssessment.PASST_GUT -> "mealAssessmentPasstGut"
        MealAssessment.ZU_WENIG_BOLUS -> "mealAssessmentZuWenig"
        MealAssessment.ZU_VIEL_BOLUS -> "mealAssessmentZuViel"
        MealAssessment.ZU_SPAET_GESPRITZT -> "mealAssessmentZuSpaet"
        MealAssessment.LANGSAME_WIRKUNG -> "mealAssessmentLangsam"
        else -> "mealAssessmentUnzureichendeDaten"
    }
}
