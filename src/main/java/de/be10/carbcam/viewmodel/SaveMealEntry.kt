package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.viewmodel.ScanViewModel.ScanUiState

/**
 * Health-Connect-Phase des Save-Pfads: im Edit-Modus erst den alten Eintrag loeschen,
 * dann die Mahlzeit neu in Health Connect schreiben.
 */
internal suspend fun ScanViewModel.saveMealEntry(st: ScanUiState, analysis: AnalysisPayload) {
    // Edit mode deletes the old entry first, so the rewrite does not leave two meals.
    if (st.editingEntryId != null) {
        healthConnectService.deleteMeal(st.editingEntryId, st.mealTimeMs)
    }
    // User-entered values override the analysis totals. notes holds only the first food's name and
    // is null when there are no foods.
    healthConnectService.writeMeal(
        entryId = st.entryId,
        timeMs = st.mealTimeMs,
        carbsG = st.userCarbsInt ?: analysis.total_carbs_g,
        kcal = st.userKcal ?: analysis.totalKcalComputed,
        fatG = st.userFatG ?: analysis.totalFatGComputed,
        proteinG = st.userProteinG ?: analysis.totalProteinGComputed,
        notes = analysis.foods.firstOrNull()?.name,
    )
}
