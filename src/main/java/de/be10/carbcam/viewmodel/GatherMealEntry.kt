/*
 * Builds the summary of one meal for comparing similar meals and the input for the doctor metrics,
 * from blood-glucose readings and treatment markers. Readings and markers come from the model's
 * per-meal caches, keyed by creation time, or are fetched from Nightscout and then cached. A
 * failed fetch gives null and caches nothing, so a later call retries. Without readings the meal
 * yields null; without markers the bolus fields stay empty or zero.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.api.BgCurveSimilarMeal
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.SharedBgCurve
import de.be10.carbcam.shared.util.SharedDoctorMetrics
import java.text.SimpleDateFormat
import java.util.Date

/** Sammelt für eine Mahlzeit BG-Kurve + Marker + Metrik-Eingaben.
 *  Cache-Hits werden bevorzugt; sonst async fetch aus Nightscout.
 *  Liefert null wenn keine BG-Daten verfügbar sind — Aufrufer
 *  überspringt diese Meal dann. */
internal suspend fun gatherMealEntry(
    meal: CarbCamMeal,
    model: VerlaufViewModel,
    format: SimpleDateFormat,
    nowMs: Long
): VerlaufViewModel.GatheredMeal? {
    val mealMs = meal.createdAtMs

    val pts = model.mealBgCache[mealMs]
        ?: runCatching {
            val raw = model.nightscoutRepository.fetchBgAround(
                mealMs, 30, 480
            )
            // Times become minutes relative to the meal: a reading 5_400_000 ms after it gives
            // relMin 90.0; earlier readings go negative.
            val pts = raw.map { entry ->
                VerlaufViewModel.BgPoint(
                    relMin = ((entry.date - mealMs) / 60_000.0).toFloat(),
                    bg = entry.sgv.toFloat(),
                    timestampMs = entry.date
                )
            }.sortedBy { it.relMin }
            model.mealBgCache[mealMs] = pts
            pts
        }.getOrNull()

    val bgPoints = pts ?: emptyList()
    // A cached empty list also ends here, so such meals are skipped without a new fetch.
    if (bgPoints.isEmpty()) return null

    val markers: VerlaufViewModel.MarkerSet? = model.mealMarkerCache[mealMs]
        ?: runCatching {
            val raw = model.nightscoutRepository.fetchTreatmentsAround(
                mealMs, 30, 480
            )
            val parsed = model.parseTreatmentsToMarkers(raw, mealMs, meal.nsId)
            val ms = VerlaufViewModel.MarkerSet(
                boluses = parsed.first, carbsExtra = parsed.second, tbrs = parsed.third
            )
            model.mealMarkerCache[mealMs] = ms
            ms
        }.getOrNull()

    val curveGrid = SharedBgCurve.downsampleTo15Min(
        bgPoints.map { BgCurveSample(it.relMin.toInt(), it.bg.toInt()) }
    )
    // Only readings from the meal up to 480 minutes later count for the peak; both curves still
    // keep all readings.
    val postPointsInWindow = bgPoints.filter { it.relMin in 0f..480f }
    val peakAfter = postPointsInWindow.maxOfOrNull { it.bg.toInt() }
    val bolusList = markers?.boluses ?: emptyList()
    val bolusUnitsTotal = bolusList.sumOf { it.units }
    val firstBolusRelMin = bolusList.minByOrNull { it.relMin }?.relMin?.toInt()
    // Boluses of 2.0 U at -10 min and 1.5 U SMB at 20 min give "3.5U, Bolus -10min, 1x SMB"; the
    // decimal separator follows the default locale.
    val bolusSummary = if (bolusList.isEmpty()) null else buildString {
        append(String.format("%.1fU", bolusUnitsTotal))
        if (firstBolusRelMin != null) append(", Bolus ${String.format("%+dmin", firstBolusRelMin)}")
        val smbCount = bolusList.count { it.isSmb }
        if (smbCount > 0) append(", ${smbCount}x SMB")
    }
    // Carbs entered by the user win over the AI estimate.
    val effCarbs =
        meal.userCarbs ?: meal.aiCarbs
    val foodsStr = meal.foods.joinToString(", ") { it.name }
    val label = (format.format(Date(mealMs)) +
        if (foodsStr.isNotEmpty()) " " + foodsStr else "").trim()
    // Whole days, truncated: 36 hours give 1.
    val ageDays = ((nowMs - mealMs) / 86_400_000L).toInt()

    val similarMeal = BgCurveSimilarMeal(
        meal_description = label.ifEmpty { null },
        carbs_g = effCarbs,
        gi_weighted = meal.gi,
        fpe_carbs_g = meal.fpeCarbsG,
        bolus_summary = bolusSummary,
        age_days = ageDays,
        peak_bg_mg_dl = peakAfter,
        bg_samples = curveGrid,
        bolus_u = bolusUnitsTotal.takeIf { it > 0.0 },
        bolus_first_rel_min = firstBolusRelMin
    )
    // Metrics get the full curve, not the 15-minute grid; toInt truncates toward zero, so -0.5 min
    // becomes 0.
    val mealInput = SharedDoctorMetrics.MealInput(
        carbsG = effCarbs,
        bolusU = bolusUnitsTotal,
        bolusFirstRelMin = firstBolusRelMin,
        curve = bgPoints.map {
            BgCurveSample(it.relMin.toInt(), it.bg.toInt())
        }
    )
    return VerlaufViewModel.GatheredMeal(similarMeal, mealInput)
}
