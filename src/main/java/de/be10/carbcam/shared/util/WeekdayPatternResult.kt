package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/**
 * Serialized by property name, so renaming a field changes its key. No field has a default value,
 * so decoding fails when any of them is missing.
 */
@Serializable
data class WeekdayPatternResult(
    val weekendDays: Int,
    val weekdayDays: Int,
    val weekendCarbsAvg: Int,
    val weekdayCarbsAvg: Int,
    val weekendKcalAvg: Int,
    val weekdayKcalAvg: Int,
    val weekendCarbsSum: Int,
    val weekdayCarbsSum: Int,
    val weekendKcalSum: Int,
    val weekdayKcalSum: Int,
    val hasKcalData: Boolean,
    val weekendKcalDays: Int,
    val weekdayKcalDays: Int,
    /** Prozentuale Differenz der Kohlenhydrat-Mittelwerte. */
    val carbsDeltaPct: Int,
    /** Vorzeichen der Differenz: true = am Wochenende mehr Kohlenhydrate. */
    val carbsHigherIsWeekend: Boolean,
    /** Prozentuale Differenz der Kalorien-Mittelwerte. */
    val kcalDeltaPct: Int,
    val kcalHigherIsWeekend: Boolean,
    /** Ob die Kohlenhydrat-Differenz als signifikant gilt. */
    val carbsSignificant: Boolean,
    val kcalSignificant: Boolean,
)
