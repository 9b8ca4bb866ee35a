package de.be10.carbcam.ui.verlauf

import kotlin.math.roundToInt

/**
 * Aggregat-Summen über die Perioden mit Daten, dazu gerundete
 * Durchschnitte für KH und kcal pro Periode.
 */
internal class ZoomableChartStats(
    kh: Int,
    kcal: Int,
    fpe: Int,
    fat: Int,
    protein: Int,
    periods: Int,
) {
    val totalKh: Int = kh
    val totalKcal: Int = kcal
    val totalFpe: Int = fpe
    val totalFat: Int = fat
    val totalProtein: Int = protein
    val periodsWithData: Int = periods
    /**
     * Zero periods give 0 instead of dividing by zero; e.g. 250 KH over 3 periods is 83.33,
     * rounded to 83.
     */
    val avgKh: Int = if (periods > 0) (kh.toFloat() / periods).roundToInt() else 0
    val avgKcal: Int = if (periods > 0) (kcal.toFloat() / periods).roundToInt() else 0
}
