package de.be10.carbcam.shared.util

import java.time.DayOfWeek
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Meal-Time-Pattern Heuristik.
 *
 * Erkennt Slots (Frühstück/Mittag/Abend), in denen der User historisch regelmäßig isst
 * (mindestens [MIN_DAYS_PER_SLOT] verschiedene Tage mit Mahlzeit im selben Zeitfenster,
 * getrennt nach Werktag/Wochenende), und entscheidet, ob jetzt nach einer ausgelassenen
 * Mahlzeit gefragt werden soll.
 *
 * Pure functions ohne Plattform-Abhängigkeiten.
 */
object SharedMealTimePattern {

    /** Anzahl zurückliegender Tage fuer Pattern-Tracking (5 Wochen). */
    const val LOOKBACK_DAYS = 35

    // Schwellen
    const val MIN_DAYS_PER_SLOT = 4      // 4× distinct Tag pro Slot reicht (5 Wochen-Lookback)
    const val LATE_AFTER_MIN = 30        // frühestens 30 Min nach der üblichen Essenszeit fragen
    const val MAX_LATE_MIN = 180         // spätestens 3 h nach der üblichen Essenszeit fragen
    const val NO_SCAN_WINDOW_MS: Long = 48L * 60 * 60 * 1000       // mind. 48 h ohne Mahlzeit
    const val POST_ASK_PAUSE_MS: Long = 6L * 24 * 60 * 60 * 1000
    const val MIN_ASK_GAP_MS: Long = 8L * 24 * 60 * 60 * 1000      // mind. 8 Tage zwischen zwei Fragen

    private val BREAKFAST_HOURS = 5..10
    private val LUNCH_HOURS = 11..13
    private val DINNER_HOURS = 17..20

    private val SLOTS = listOf("breakfast", "lunch", "dinner")

    data class AskDecision(val slotKey: String)

    private fun slotKeyForHour(hour: Int): String? = when (hour) {
        in BREAKFAST_HOURS -> "breakfast"
        in LUNCH_HOURS -> "lunch"
        in DINNER_HOURS -> "dinner"
        else -> null
    }

    private fun isWeekend(d: DayOfWeek): Boolean = d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY

    /**
     * Prüft, ob für den aktuellen Zeitpunkt nach einem Slot gefragt werden soll.
     *
     * @return AskDecision wenn gefragt werden soll, sonst null.
     */
    @JvmOverloads
    fun decideAsk(
        mealTimestampsMs: List<Long>,
        nowMs: Long,
        lastAskMs: Long?,
        lastAskSlot: String?,
        tz: TimeZone = TimeZone.currentSystemDefault(),
    ): AskDecision? {
        if (mealTimestampsMs.isEmpty()) return null
        val latestMs = mealTimestampsMs.maxOrNull() ?: return null
        // Asks only when the newest meal is at least 48 h old. A meal 47 h ago suppresses the
        // question.
        if (nowMs - latestMs < NO_SCAN_WINDOW_MS) return null
        // Null means never asked. Any earlier ask less than 8 days ago blocks a new one, whichever
        // slot it was for.
        if (lastAskMs != null && (nowMs - lastAskMs) < MIN_ASK_GAP_MS) return null

        // Früheste Mahlzeit pro (Slot, Werktag/Wochenende, Tag) — als Index 0..1439 (Hour*60 + Min).
        val cutoffMs = nowMs - LOOKBACK_DAYS * 24L * 60 * 60 * 1000
        // Map<slotKey|weekend, Map<dayKey, earliest-minuteIndex>>
        val earliestPerDay = HashMap<String, HashMap<Int, Int>>()
        for (ms in mealTimestampsMs) {
            // Meals older than 35 days are ignored for the pattern, though they still counted as
            // latestMs above.
            if (ms < cutoffMs) continue
            val ldt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(tz)
            // Hours 14–16 and 21–04 belong to no slot, so those meals never build a pattern.
            val slot = slotKeyForHour(ldt.hour) ?: continue
            val weekendFlag = if (isWeekend(ldt.dayOfWeek)) "weekend" else "weekday"
            val compositeKey = "$slot|$weekendFlag"
            val minute = ldt.hour * 60 + ldt.minute
            // Keyed per calendar day, so several meals in one slot on the same day count once
            // toward MIN_DAYS_PER_SLOT.
            val dayKey = ldt.date.toEpochDays()
            val perDay = earliestPerDay.getOrPut(compositeKey) { HashMap() }
            // wir nehmen die früheste Mahlzeit am Tag im Slot — entspricht "wann fängt das
            // Fenster an zu sein", nicht "wann endet's".
            val prev = perDay[dayKey]
            if (prev == null || minute < prev) perDay[dayKey] = minute
        }

        val ldt = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz)
        val nowMin = ldt.hour * 60 + ldt.minute
        // Only slots of the same kind as today (weekday or weekend) are compared with now.
        val isWeekend = isWeekend(ldt.dayOfWeek)

        // Slots, die an genug Tagen belegt sind und deren übliche Essenszeit jetzt
        // zwischen LATE_AFTER_MIN und MAX_LATE_MIN Minuten zurückliegt.
        data class Candidate(val slot: String, val checkMin: Int)

        val eligible = ArrayList<Candidate>()
        for (slot in SLOTS) {
            val key = "$slot|${if (isWeekend) "weekend" else "weekday"}"
            val perDay = earliestPerDay[key] ?: continue
            if (perDay.size < MIN_DAYS_PER_SLOT) continue
            // Übliche Essenszeit = Median der frühesten Mahlzeit-Zeit an diesen Tagen.
            val values = perDay.values.toList()
            // Example: earliest times 430, 450, 480 and 540 give (450 + 480) / 2 = 465, which is
            // 07:45.
            val median = median(values)
            val minutesPast = nowMin - median
            // Inclusive bounds: a median of 465 allows asking from 495 (08:15) through 645
            // (10:45). nowMin counts from local midnight, so the window never wraps past midnight.
            if (minutesPast !in LATE_AFTER_MIN..MAX_LATE_MIN) continue
            eligible.add(Candidate(slot, median))
        }
        if (eligible.isEmpty()) return null

        // Round-Robin: anderen Slot bevorzugen als letzten, sonst spätesten.
        val candidates = if (eligible.any { it.slot != lastAskSlot }) {
            // Prefers any slot other than the last one asked. If that slot is the only eligible
            // one, it is asked again.
            eligible.filter { it.slot != lastAskSlot }
        } else {
            eligible
        }
        // Among the remaining slots, the one with the latest usual time wins.
        val chosen = candidates.maxByOrNull { it.checkMin } ?: return null
        return AskDecision(chosen.slot)
    }

    private fun median(values: List<Int>): Int {
        val s = values.sorted()
        val n = s.size
        // For an even count the two middle values are averaged with integer division, rounding
        // down.
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
    }
}
