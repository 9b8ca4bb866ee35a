/*
 * Groups meals into local calendar days, adds up each day's carbs (from
 * SharedStatsComputer.effCarbs) and kcal, and splits the days into a Saturday/Sunday bucket and a
 * bucket for all other days. For each bucket it averages per day and measures the gap as a
 * percentage of the smaller average. compute yields a WeekdayPatternResult only if carbs or kcal
 * show a significant gap. buildInfoBody then renders that result as text through SharedI18n.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal
import java.time.DayOfWeek
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Vergleicht Tages-Durchschnitte (Carbs, kcal) zwischen Wochenende und Werktagen.
 *
 * Ein Muster wird nur gemeldet, wenn jeder Bucket mind. 2 Tage hat und der
 * Unterschied mind. 15% betraegt.
 */
object SharedWeekdayPattern {

    /** Mindestanzahl Tage je Bucket. */
    private const val MIN_DAYS_PER_BUCKET = 2

    /** Ab 15% Unterschied (bezogen auf den kleineren Bucket) gilt ein Muster als relevant. */
    private const val SIGNIFICANT_DELTA_PCT = 15

    /** Nutzt die System-Zeitzone. */
    fun compute(meals: List<CarbCamMeal>): WeekdayPatternResult? = compute(meals, TimeZone.currentSystemDefault())

    /** Baut den Info-Text mit Tagen, Summen und Durchschnitten je Bucket sowie dem Delta.
     * Der kcal-Block erscheint nur bei [WeekdayPatternResult.hasKcalData]. */
    fun buildInfoBody(p: WeekdayPatternResult): String {
        // The two labels are used for both the carbs and kcal blocks, and their order in each
        // delta line follows the bucket with the higher average.
        val we = SharedI18n.weekdayPatternColWE
        val wd = SharedI18n.weekdayPatternColWeek
        return buildString {
            appendLine(SharedI18n.weekdayPatternInfoMethod)
            appendLine()
            appendLine("${SharedI18n.carbsShort}:")
            appendLine("  " + SharedI18n.weekdayPatternInfoBucket(we, p.weekendDays, p.weekendCarbsSum, p.weekendCarbsAvg, "g"))
            appendLine("  " + SharedI18n.weekdayPatternInfoBucket(wd, p.weekdayDays, p.weekdayCarbsSum, p.weekdayCarbsAvg, "g"))
            // The higher bucket is named first. A tie counts as weekend, because
            // carbsHigherIsWeekend is computed with >=.
            val (cHi, cLo) = if (p.carbsHigherIsWeekend) we to wd else wd to we
            // append rather than appendLine, so the not-significant note stays on the same line as
            // the delta.
            append("  " + SharedI18n.weekdayPatternInfoDelta(cHi, cLo, p.carbsDeltaPct))
            if (!p.carbsSignificant) append(SharedI18n.weekdayPatternInfoNotSignificant)
            if (p.hasKcalData) {
                // Two line breaks: the first ends the carbs delta line and the second leaves a
                // blank line before the kcal block.
                appendLine()
                appendLine()
                appendLine("kcal:")
                appendLine("  " + SharedI18n.weekdayPatternInfoBucket(we, p.weekendKcalDays, p.weekendKcalSum, p.weekendKcalAvg, " kcal"))
                appendLine("  " + SharedI18n.weekdayPatternInfoBucket(wd, p.weekdayKcalDays, p.weekdayKcalSum, p.weekdayKcalAvg, " kcal"))
                val (kHi, kLo) = if (p.kcalHigherIsWeekend) we to wd else wd to we
                append("  " + SharedI18n.weekdayPatternInfoDelta(kHi, kLo, p.kcalDeltaPct))
                if (!p.kcalSignificant) append(SharedI18n.weekdayPatternInfoNotSignificant)
            }
        }
    }

    /**
     * Returns null for an empty list, when either bucket has fewer than two days, or when neither
     * carbs nor kcal is significant.
     */
    fun compute(meals: List<CarbCamMeal>, tz: TimeZone): WeekdayPatternResult? {
        if (meals.isEmpty()) return null

        /** Tages-Summen; hasKcal = mindestens eine Mahlzeit des Tages hat eine kcal-Angabe. */
        data class DayTotals(var carbs: Int = 0, var kcal: Int = 0, var hasKcal: Boolean = false)

        val perDay = HashMap<LocalDate, DayTotals>()
        for (m in meals) {
            /**
             * The calendar day depends on tz, so a meal near midnight can fall on a different day
             * and even switch between weekend and weekday.
             */
            val date = Instant.fromEpochMilliseconds(m.createdAtMs).toLocalDateTime(tz).date
            val t = perDay.getOrPut(date) { DayTotals() }
            t.carbs += SharedStatsComputer.effCarbs(m)
            /**
             * Meals without kcal add nothing here. A day counts for kcal once any of its meals has
             * a value, even if its other meals have none.
             */
            m.kcal?.let { t.kcal += it; t.hasKcal = true }
        }

        var weCarbsSum = 0; var weKcalSum = 0; var weDays = 0; var weKcalDays = 0
        var wdCarbsSum = 0; var wdKcalSum = 0; var wdDays = 0; var wdKcalDays = 0

        // Only sums and counts are built here, so the HashMap's iteration order does not affect
        // the result.
        for ((date, t) in perDay) {
            val dow = date.dayOfWeek
            val isWeekend = dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY
            if (isWeekend) {
                weCarbsSum += t.carbs; weDays += 1
                if (t.hasKcal) { weKcalSum += t.kcal; weKcalDays += 1 }
            } else {
                wdCarbsSum += t.carbs; wdDays += 1
                if (t.hasKcal) { wdKcalSum += t.kcal; wdKcalDays += 1 }
            }
        }

        // Beide Buckets brauchen mind. MIN_DAYS_PER_BUCKET Tage.
        if (weDays < MIN_DAYS_PER_BUCKET || wdDays < MIN_DAYS_PER_BUCKET) return null

        // Integer division truncates: 250 g over 3 days gives 83.
        val weCarbsAvg = weCarbsSum / weDays
        val wdCarbsAvg = wdCarbsSum / wdDays
        // A bucket with no kcal days gets an average of 0, which later makes kcalLo 0 and the kcal
        // delta 0.
        val weKcalAvg  = if (weKcalDays > 0) weKcalSum / weKcalDays else 0
        val wdKcalAvg  = if (wdKcalDays > 0) wdKcalSum / wdKcalDays else 0

        val carbsHi = maxOf(weCarbsAvg, wdCarbsAvg); val carbsLo = minOf(weCarbsAvg, wdCarbsAvg)
        // The gap is relative to the smaller average and truncated. Weekend 120 vs weekday 100
        // gives (20*100)/100 = 20, which is significant, while 114 vs 100 gives 14, which is not.
        val carbsDelta = if (carbsLo > 0) ((carbsHi - carbsLo) * 100) / carbsLo else 0
        val carbsHigherIsWE = weCarbsAvg >= wdCarbsAvg

        val kcalHi = maxOf(weKcalAvg, wdKcalAvg); val kcalLo = minOf(weKcalAvg, wdKcalAvg)
        val kcalDelta = if (kcalLo > 0) ((kcalHi - kcalLo) * 100) / kcalLo else 0
        val kcalHigherIsWE = weKcalAvg >= wdKcalAvg

        val carbsSig = carbsLo > 0 && carbsDelta >= SIGNIFICANT_DELTA_PCT
        // Unlike carbs, kcal needs its own minimum of two kcal days in each bucket; carbs rely on
        // the earlier day check.
        val kcalSig = weKcalDays >= MIN_DAYS_PER_BUCKET && wdKcalDays >= MIN_DAYS_PER_BUCKET &&
            kcalLo > 0 && kcalDelta >= SIGNIFICANT_DELTA_PCT
        // One significant measure is enough. The other may be false, and buildInfoBody then
        // appends the not-significant note for it.
        if (!carbsSig && !kcalSig) return null

        // hasKcalData is true if any day has kcal, even when the kcal gap is not significant.
        return WeekdayPatternResult(
            weekendDays = weDays, weekdayDays = wdDays,
            weekendCarbsAvg = weCarbsAvg, weekdayCarbsAvg = wdCarbsAvg,
            weekendKcalAvg = weKcalAvg, weekdayKcalAvg = wdKcalAvg,
            weekendCarbsSum = weCarbsSum, weekdayCarbsSum = wdCarbsSum,
            weekendKcalSum = weKcalSum, weekdayKcalSum = wdKcalSum,
            hasKcalData = weKcalDays > 0 || wdKcalDays > 0,
            weekendKcalDays = weKcalDays, weekdayKcalDays = wdKcalDays,
            carbsDeltaPct = carbsDelta, carbsHigherIsWeekend = carbsHigherIsWE,
            kcalDeltaPct = kcalDelta, kcalHigherIsWeekend = kcalHigherIsWE,
            carbsSignificant = carbsSig, kcalSignificant = kcalSig,
        )
    }
}
