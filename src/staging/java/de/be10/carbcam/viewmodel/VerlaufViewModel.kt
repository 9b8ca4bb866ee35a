package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.SharedServerError
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

class VerlaufViewModel {

    // BG-Punkt: Minuten relativ zur Mahlzeit + SGV-Wert
    data class BgPoint(val minutesFromMeal: Float, val mmol: Float, val timestampMs: Long)

    data class MonatsZelle(
        val tag: Int,               // 1–31
        val meals: List<CarbCamMeal>,
        val isCurrentMonth: Boolean,
        val isToday: Boolean
    )

    // Cache: createdAtMs → geladene BG-Punkte
    private val mealBgCache = mutableMapOf<Long, List<BgPoint>>()

private suspend fun loadMealBg(meal: CarbCamMeal): Pair<String, List<BgPoint>> {
    /**
     * The cache is keyed by createdAtMs, so meals with the same timestamp share one point list. A
     * failed fetch is never cached and is retried next time.
     */
    val cached = mealBgCache[meal.createdAtMs]
    if (cached != null) return meal.nsId to cached
    /**
     * The window is 2 h before to 12 h after the meal. A reading 90 s before it gets
     * minutesFromMeal -1.5.
     */
    val points = nightscoutRepository.fetchBgAround(meal.createdAtMs, minutesBefore = 120, minutesAfter = 720)
        .map { BgPoint(((it.date - meal.createdAtMs) / 60_000.0).toFloat(), it.sgv.toFloat(), it.date) }
        .sortedBy { it.timestampMs }
    mealBgCache[meal.createdAtMs] = points
    return meal.nsId to points
}

/**
 * The loads run in parallel, and the first failure cancels the rest and fails the whole
 * comparison, so no partial result is ever shown.
 */
private suspend fun compareMeals(meals: List<CarbCamMeal>) = coroutineScope {
    meals.map { meal -> async { loadMealBg(meal) } }.awaitAll()
}

private suspend fun loadCompare(meals: List<CarbCamMeal>) {
    runCatching { compareMeals(meals) }
        .onSuccess { list ->
            val map = list.toMap()
            _state.update {
                it.copy(
                    compareBgData = map,
                    isCompareLoading = false,
                    infoMessage = "${meals.size} Mahlzeiten im Vergleich"
                )
            }
            logRepository.info("Verlauf: Compare-Mode geladen",
                "meals=${meals.size} totalPoints=${map.values.sumOf { v -> v.size }}")
        }
        .onFailure { e ->
            logRepository.error("Verlauf: Compare-Load fehlgeschlagen", e.message)
            // On any failure, compare mode is left entirely rather than showing stale data.
            _state.update {
                it.copy(
                    isCompareMode = false,
                    compareMeals = emptyList(),
                    compareBgData = emptyMap(),
                    isCompareLoading = false,
                    error = SharedServerError.friendlyMessage(e.message)
                )
            }
        }
}
}
