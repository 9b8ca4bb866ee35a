package de.be10.carbcam.viewmodel

import android.net.Uri
import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.shared.api.AnalyzedFood
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.ScanViewModel.ScanUiState
import kotlinx.coroutines.flow.update

/**
 * Setzt den UI-State zum Bearbeiten einer gespeicherten [CarbCamMeal] neu auf. Liest den
 * zuletzt persistierten Analyse-Payload (falls vorhanden), sonst wird aus den Foods der
 * Mahlzeit ein Minimal-Payload gebaut.
 */
internal suspend fun ScanViewModel.applyEditFromMeal(meal: CarbCamMeal, photoUris: List<Uri>) {
    // A failed DAO read or JSON decode is logged and treated as no cache, so editing still opens
    // with the payload built from the meal's foods.
    val cached = runCatching {
        // The cache entry is looked up by the meal's creation timestamp.
        analysisCacheDao.forTs(meal.createdAtMs)?.let { entry ->
            analysisJson.decodeFromString(AnalysisPayload.serializer(), entry.json)
        }
    }.onFailure { e ->
        logRepository.warn("KI: Analyse-Cache Read fehlgeschlagen", e.message)
    }.getOrNull()
    // Fallback: wenn kein Cache, aus meal.foods einen Mini-Payload bauen
    val payload = cached ?: AnalysisPayload(
        foods = meal.foods.map { AnalyzedFood(it.name, it.portionG, it.carbsG, it.confidence.name.lowercase(), it.gi) },
    )
    // Frischer State statt copy: alle übrigen Felder gehen auf ihre Defaults zurück
    _state.update {
        // result and aiResult get the same payload. Only the first three photos are kept. No photo
        // filenames gives null, not an empty string. finalCarbs is empty when userCarbs is null.
        ScanUiState(
            imageUris = photoUris.take(3),
            isAnalyzing = false,
            analysis = payload,
            originalAnalysis = payload,
            serverPhotoId = meal.photoFilenames.joinToString(",").takeIf { it.isNotBlank() },
            mealTimeMs = meal.createdAtMs,
            editingNsId = meal.nsId,
            editingEntryId = meal.entryId,
            userCarbs = meal.userCarbs?.toString().orEmpty(),
        )
    }
    // The photo count is logged before trimming, so it can exceed three.
    logRepository.info(
        "Scan: Mahlzeit zum Bearbeiten geladen",
        "nsId=${meal.nsId} foods=${payload.foods.size} photos=${photoUris.size}",
    )
}
