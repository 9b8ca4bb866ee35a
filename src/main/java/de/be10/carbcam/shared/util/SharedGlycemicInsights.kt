/*
 * Turns timestamped glucose readings into a Report with four parts: in-range shares per local
 * time-of-day bucket, per-local-day stats with a best and worst day, streaks of days meeting a
 * target, and where glucose landed after corrections made while high. compute is the only entry
 * point and groups readings by bucket and by local midnight in the system time zone. Private
 * helpers supply the percentages, medians and nearest-reading lookups. Buckets, days and
 * correction stats each need a minimum count before they are reported, so thin data gives nulls or
 * empty lists.
 */
package de.be10.carbcam.shared.util

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.math.abs

/**
 * Time-of-day TIR structure, a positive best-day, a goal streak, and a correction-response
 * summary — buckets and streaks over CGM glucose instead of carb math.
 */
object SharedGlycemicInsights {

    data class TimedBg(val timeMs: Long, val mgDl: Int)

    data class DaypartTir(
        val bucketKey: String,
        val inRangePct: Int, // 0..100
        val lowPct: Int,
        val highPct: Int,
        val n: Int,
    )

    data class DayTir(
        val dayStartMs: Long,
        val tirPct: Int,
        val medianMgDl: Int,
        val peakMgDl: Int,
    )

    /** Correction response: of the qualifying corrections, where glucose ended up 2–3 h after. */
    data class CorrectionStats(
        val total: Int,
        val inTarget: Int,
        val stillHigh: Int,
        val wentLow: Int,
    )

    data class Report(
        val daypartTir: List<DaypartTir>,
        val bestDay: DayTir?,
        val worstDay: DayTir?,
        val currentStreak: Int,
        val longestStreak: Int,
        val streakTargetPct: Int,
        val correction: CorrectionStats?,
        val daysWithData: Int,
    ) {
        /**
         * worstDay and bestDay are set under the same day-count condition, so checking bestDay
         * covers both.
         */
        val isEmpty: Boolean
            get() = daypartTir.isEmpty() && bestDay == null && currentStreak == 0 &&
                longestStreak == 0 && correction == null
    }

    fun compute(
        bg: List<TimedBg>,
        correctionTimesMs: List<Long> = emptyList(),
        inLow: Int = 70,
        inHigh: Int = 180,
        targetTirPct: Int = 70,
    ): Report {
        if (bg.isEmpty()) {
            // Even with no data, the caller's target is echoed back so the report can still show
            // it.
            return Report(emptyList(), null, null, 0, 0, targetTirPct, null, 0)
        }
        val tz = TimeZone.currentSystemDefault()

        // 1) Time-of-day TIR (morning/noon/afternoon/evening), morning-first.
        val daypartOrder = listOf("todMorning", "todNoon", "todAfternoon", "todEvening")
        val byDaypart = bg.groupBy { bucketKeyOf(tz, it.timeMs) }
        // Iterating the fixed key list keeps the output morning-first and drops any bucket with
        // fewer than six readings.
        val daypart = daypartOrder.mapNotNull { key ->
            val xs = byDaypart[key]
            if (xs == null || xs.size < MIN_BG_PER_DAYPART) return@mapNotNull null
            val n = xs.size
            val inRange = xs.count { it.mgDl in inLow..inHigh }
            val low = xs.count { it.mgDl < inLow }
            val high = xs.count { it.mgDl > inHigh }
            // pct truncates, so the three shares can sum below 100; for example, one reading of
            // each kind out of three gives 33 each, 99 in total.
            DaypartTir(key, pct(inRange, n), pct(low, n), pct(high, n), n)
        }

        // 2) Per-local-day TIR → best day, streaks.
        val byDay = bg.groupBy { dayStartMsOf(tz, it.timeMs) }
        // Days with fewer than 24 readings are dropped from the list, so a sparse day neither
        // extends nor resets a streak; streaks count consecutive entries here, not calendar days.
        val days = byDay.filter { it.value.size >= MIN_BG_PER_DAY }.map { (dStart, xs) ->
            val n = xs.size
            val inRange = xs.count { it.mgDl in inLow..inHigh }
            DayTir(dStart, pct(inRange, n), median(xs.map { it.mgDl }), xs.maxOf { it.mgDl })
        }.sortedBy { it.dayStartMs }

        // maxByOrNull and minByOrNull keep the first match, and days are sorted by date, so ties
        // go to the earliest day.
        val best = if (days.size >= MIN_DAYS_FOR_BEST) days.maxByOrNull { it.tirPct } else null
        val worst = if (days.size >= MIN_DAYS_FOR_BEST) days.minByOrNull { it.tirPct } else null

        var run = 0
        var longest = 0
        // For example, with day values 75, 80, 60 and 72 against a target of 70, longest ends at 2
        // and the backward loop below gives a current streak of 1.
        for (d in days) {
            if (d.tirPct >= targetTirPct) {
                run++
                if (run > longest) longest = run
            } else run = 0
        }
        var current = 0
        for (d in days.asReversed()) {
            if (d.tirPct >= targetTirPct) current++ else break
        }

        // 3) Correction response.
        val correction: CorrectionStats? = if (correctionTimesMs.size >= MIN_CORRECTIONS) {
            val sorted = bg.sortedBy { it.timeMs }
            val postLo = 120L * 60_000L  // 2 h
            val postHi = 180L * 60_000L  // 3 h
            var total = 0
            var inRange = 0
            var stillHigh = 0
            var wentLow = 0
            for (cm in correctionTimesMs) {
                // The tolerance is absolute, so the pre-correction reading may come up to 15
                // minutes after the correction time.
                val pre = nearestWithin(sorted, cm, CORRECTION_LOOKBACK_MS) ?: continue
                if (pre.mgDl <= inHigh) continue // not actually high at correction → skip
                // Picks the reading closest to 2.5 h after the correction, limited to the 2–3 h
                // window.
                val post = nearestInWindow(sorted, cm + 150L * 60_000L, cm + postLo, cm + postHi)
                    ?: continue
                total++
                when {
                    // Range bounds are inclusive, so readings of exactly inLow or inHigh count as
                    // in target.
                    post.mgDl < inLow -> wentLow++
                    post.mgDl > inHigh -> stillHigh++
                    else -> inRange++
                }
            }
            // The count of corrections is checked twice: once on raw times, and again after
            // skipping those without a high pre reading or a post reading.
            if (total >= MIN_CORRECTIONS) CorrectionStats(total, inRange, stillHigh, wentLow) else null
        } else null

        return Report(
            daypart, best, worst, current, longest, targetTirPct, correction, days.size,
        )
    }

    // --- local-calendar helpers (kotlinx-datetime, used for local hours + day PARTITIONING) ---

    private fun hourOf(tz: TimeZone, ms: Long): Int =
        Instant.fromEpochMilliseconds(ms).toLocalDateTime(tz).hour

    /**
     * The evening bucket also takes the night hours 0 to 5.
     */
    private fun bucketKeyOf(tz: TimeZone, ms: Long): String = when (hourOf(tz, ms)) {
        in 6..10 -> "todMorning"
        in 11..14 -> "todNoon"
        in 15..17 -> "todAfternoon"
        else -> "todEvening" // 18..23 and 0..5
    }

    // Local-midnight start (ms) of the day containing ms — partitioning only, not displayed.
    private fun dayStartMsOf(tz: TimeZone, ms: Long): Long {
        val ldt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(tz)
        // Uses the start instant of the local date, so every reading on the same local date gets
        // the same key.
        return ldt.date.atStartOfDayIn(tz).toEpochMilliseconds()
    }

    private fun pct(part: Int, total: Int): Int {
        if (total <= 0) return 0
        return (part.toDouble() / total * 100.0).toInt()
    }

    private fun median(xs: List<Int>): Int {
        if (xs.isEmpty()) return 0
        val s = xs.sorted()
        val m = s.size / 2
        // For an even count, the two middle values are averaged with integer division; for
        // example, 100 and 105 give 102.
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    /**
     * Filters the whole list on each call, so the sort order is not used to narrow the search.
     */
    private fun nearestWithin(sorted: List<TimedBg>, targetMs: Long, tolMs: Long): TimedBg? =
        sorted.filter { abs(it.timeMs - targetMs) <= tolMs }.minByOrNull { abs(it.timeMs - targetMs) }

    private fun nearestInWindow(sorted: List<TimedBg>, targetMs: Long, loMs: Long, hiMs: Long): TimedBg? =
        sorted.filter { it.timeMs in loMs..hiMs }.minByOrNull { abs(it.timeMs - targetMs) }

    private const val CORRECTION_LOOKBACK_MS = 15L * 60_000L // a reading within 15 min of the correction
    private const val MIN_BG_PER_DAYPART = 6
    private const val MIN_BG_PER_DAY = 24
    private const val MIN_DAYS_FOR_BEST = 3
    private const val MIN_CORRECTIONS = 3
}
