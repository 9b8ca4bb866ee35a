package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.db.BgAnalysisEntity
import de.be10.carbcam.shared.api.CarbCamMeal

/**
 * Speichert eine BG-Auswertung zur Mahlzeit über das BgAnalysisDao;
 * Fehler beim Speichern werden ignoriert.
 */
internal suspend fun saveBgAnalysis(
    model: VerlaufViewModel,
    meal: CarbCamMeal,
    text: String
) {
    // Any exception from the DAO is swallowed; the caller gets no sign of whether the text was
    // stored.
    runCatching {
        model.bgAnalysisDao.upsert(
            BgAnalysisEntity(
                tsKey = meal.createdAtMs,
                text = text,
                cachedAtMs = System.currentTimeMillis()
            )
        )
    }
}
