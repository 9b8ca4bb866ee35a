/*
 * Checks meal-analysis nutrition totals for plausibility. kcalReference gives the calorie basis
 * that sanitizeMacroTotal uses to cap each macro total. sanitizeKcal checks the calorie total
 * against an absolute ceiling and against three times the item calories.
 */
package de.be10.carbcam.shared.util

/**
 * Plausibilitaetspruefung fuer Naehrwertangaben aus Mahlzeitenanalysen.
 * Unplausible Gesamtwerte werden durch die Summe der Einzelpositionen ersetzt.
 */
object SharedNutritionSanity {

    const val MAX_PLAUSIBLE_KCAL = 8000

    fun kcalReference(
        totalKcal: Int?,
        itemCarbsG: Int,
        itemFatG: Int,
        itemProteinG: Int,
    ): Int {
        if (totalKcal != null && totalKcal in 1..MAX_PLAUSIBLE_KCAL) return totalKcal
        // Uses 4/9/4 kcal per gram; 50 g carbs, 20 g fat and 30 g protein give 200 + 180 + 120 =
        // 500.
        return itemCarbsG * 4 + itemFatG * 9 + itemProteinG * 4
    }

    fun sanitizeMacroTotal(
        reportedTotal: Int?,
        itemSum: Int,
        kcalRef: Int,
        atwaterFactor: Int,
    ): Int {
        if (reportedTotal == null) return itemSum
        if (reportedTotal < 0) return itemSum
        if (kcalRef <= 0 || atwaterFactor <= 0) return reportedTotal
        // With kcalRef 500 and factor 4 the cap is 125 + 5 = 130 g, so a reported 140 falls back
        // to itemSum.
        val maxPlausible = kcalRef / atwaterFactor + 5
        return if (reportedTotal > maxPlausible) itemSum else reportedTotal
    }

    fun sanitizeKcal(reportedKcal: Int?, itemKcal: Int): Int {
        if (reportedKcal == null || reportedKcal <= 0) return itemKcal
        val tooHighAbs = reportedKcal > MAX_PLAUSIBLE_KCAL
        // The relative check applies only when the item calories are positive; with itemKcal 400,
        // any reported value above 1200 is replaced.
        val tooHighRel = itemKcal > 0 && reportedKcal > itemKcal * 3
        return if (tooHighAbs || tooHighRel) itemKcal else reportedKcal
    }
}
