/*
 * Runs one blood-glucose curve analysis for a meal and publishes the result into the view model
 * state. In doctor mode it first gathers similar meals, computes meal findings from the current
 * meal plus those similar meals, and collects correction history. A failure in gathering similar
 * meals or correction history is logged and replaced by an empty list, so the analysis still runs.
 * The returned text is cached by meal creation time, starts a follow-up in a separate coroutine
 * and becomes the Success state. Any exception from the findings computation or the repository
 * request becomes an Error state with a friendly message.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.viewModelScope
import de.be10.carbcam.data.repository.AnalyzeRepository
import de.be10.carbcam.shared.api.BgCurveComputedFindings
import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.api.BgCurveTreatment
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.util.SharedDoctorMetrics
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.viewmodel.VerlaufViewModel.BgAnalysisState
import de.be10.carbcam.viewmodel.VerlaufViewModel.GatheredMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel.UiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * BG-Kurven-Analyse: baut im Doctor-Mode Similar-Meals, Mahlzeit-Findings
 * und Korrektur-Historie auf und ruft [AnalyzeRepository.analyzeBgCurve];
 * cached die Antwort und setzt den Analyse-Zustand im UI-State.
 */
internal suspend fun VerlaufViewModel.runBgAnalysis(
    meal: CarbCamMeal,
    state: UiState,
    doctorMode: Boolean,
    profile: SharedNsProfile?,
    bgSamples: List<AnalyzeRepository.BgSample>,
    cachedCtx: AnalyzeRepository.BgAnalysisContext?,
    treatmentEvents: List<BgCurveTreatment>,
    scanPrediction: Boolean,
) {
    // The findings computation has no inner runCatching, so an exception there reaches this outer
    // one and ends in the Error state.
    val result = runCatching {
        // Similar-Meals aufbauen (Doctor-Mode).
        val similarMeals: List<GatheredMeal> = if (doctorMode) {
            runCatching { buildSimilarMealsForDoctor(meal) }
                .onFailure { e ->
                    logRepository.warn("Verlauf: Similar-Meals fuer Doctor-Mode fehlgeschlagen", e.message)
                }
                .getOrDefault(emptyList())
        } else emptyList()
        // Mahlzeit-Findings aus aktueller und aehnlichen Mahlzeiten
        // (Doctor-Mode).
        val computedFindings: BgCurveComputedFindings? = if (doctorMode) {
            // User-entered carbs win over the AI estimate. If both are null, null carbs go into
            // the metrics.
            val cachedCarbs = meal.userCarbs ?: meal.aiCarbs
            val totalUnits = state.boluses.sumOf { it.units }
            // The earliest bolus offset is truncated to whole minutes and is null without boluses.
            // In that case totalUnits sums to 0.
            val firstBolRel = state.boluses.minByOrNull { it.relMin }?.relMin?.toInt()
            val curSamples = state.bgData.map { BgCurveSample(it.relMin.toInt(), it.bg.toInt()) }
            val currentInput = SharedDoctorMetrics.MealInput(
                carbsG = cachedCarbs,
                bolusU = totalUnits,
                bolusFirstRelMin = firstBolRel,
                curve = curSamples,
            )
            // Uses the device's default time zone, so a meal created at 18:05 local time gives the
            // anchor "18:05".
            val timeLabel = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(Date(meal.createdAtMs))
            // The current meal is always first, followed by the similar meals in the order they
            // were gathered.
            val allInputs = listOf(currentInput) + similarMeals.map { it.input }
            SharedDoctorMetrics.compute(
                meals = allInputs,
                carbratio = profile?.carbratio.orEmpty(),
                anchorHhmm = timeLabel,
            )
        } else null
        // Korrektur-Historie (Doctor-Mode only) fuer ISF-Tuning.
        val correctionHistoryWire = if (doctorMode) {
            runCatching { buildCorrectionHistoryForDoctor() }
                .onFailure { e ->
                    logRepository.warn(
                        "Verlauf: Correction-History fuer ISF-Tuning fehlgeschlagen",
                        e.message,
                    )
                }
                .getOrDefault(emptyList())
        } else emptyList()
        logRepository.track("verlauf.bgAnalysis") {
            // An empty correction history is sent as null rather than as an empty list.
            analyzeRepository.analyzeBgCurve(
                samples = bgSamples,
                carbInt = cachedCtx,
                mealEpochSec = meal.createdAtMs,
                doctorMode = doctorMode,
                profile = profile,
                allEvents = treatmentEvents,
                similarMeals = similarMeals.map { it.wire },
                computedFindings = computedFindings,
                scanPrediction = scanPrediction,
                correctionHistory = correctionHistoryWire.takeIf { it.isNotEmpty() },
            )
        }
    }
    result
        .onSuccess { text ->
            logRepository.info("Verlauf: BG-Analyse ok", text.length.toString() + " chars")
            if (doctorMode) {
                logRepository.info(
                    "KI: BG-Analyse Doctor-Mode Antwort",
                    "meal=${meal.createdAtMs} text=$text",
                )
            }
            // Cache-Key ist meal.createdAtMs.
            mealBgAnalysisCache[meal.createdAtMs] = text
            // The follow-up runs in its own coroutine, so the Success state below is set without
            // waiting for it.
            viewModelScope.launch {
                showBgAnalysisFollowUp(meal, text)
            }
            _state.update { it.copy(bgAnalysis = BgAnalysisState.Success(text)) }
        }
        .onFailure { e ->
            val raw = e.message.orEmpty()
            // A null exception message has already become an empty string before it is logged and
            // mapped to user text.
            logRepository.warn("Verlauf: BG-Analyse fehlgeschlagen", raw)
            _state.update {
                it.copy(
                    bgAnalysis = BgAnalysisState.Error(
                        SharedServerError.friendlyMessage(raw),
                    ),
                )
            }
        }
}
