/*
 * Rebuilds the cluster hints in state from meals logged within the last given number of days. Each
 * meal's inferred category is paired with the Nightscout glucose readings taken in its first eight
 * hours. Fewer than four meals or no readings clear the hints, and thrown errors are only logged.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.util.SharedClusterPattern
import de.be10.carbcam.shared.util.SharedMealSim
import kotlinx.coroutines.flow.update

internal suspend fun VerlaufViewModel.loadClusterPatternHints(days: Int) {
    runCatching {
        val now = System.currentTimeMillis()
        // Example: days = 7 gives 604,800,000 ms.
        val windowMs = days.toLong() * 24L * 60L * 60L * 1000L
        val filtered = _state.value.meals.filter { it.createdAtMs in (now - windowMs)..now }
        if (filtered.size < 4) { _state.update { it.copy(clusterHints = emptyList()) }; return }
        val minutes = days * 24 * 60
        // Requests one reading per minute of the window plus 512 spare, ending at now.
        val sgvEntries = nightscoutRepository.fetchBgAround(
            mealMs = now,
            minutesBefore = minutes,
            minutesAfter = 0,
            count = minutes + 512,
        ).sortedBy { it.date }
        if (sgvEntries.isEmpty()) { _state.update { it.copy(clusterHints = emptyList()) }; return }
        // Meals with no first food or no inferred category are dropped. A reading 90.5 minutes
        // after the meal gets rel_min 90.
        val inputs = filtered.mapNotNull { meal ->
            val name = meal.foods.firstOrNull()?.name ?: return@mapNotNull null
            val category = SharedMealSim.inferCategory(name) ?: return@mapNotNull null
            val t0 = meal.createdAtMs
            val curve = sgvEntries
                .filter { it.date in t0..(t0 + 8 * 60 * 60 * 1000L) }
                .map { BgCurveSample(rel_min = ((it.date - t0) / 60_000L).toInt(), bg_mg_dl = it.sgv.toInt()) }
            SharedClusterPattern.ClusterMealInput(category, curve)
        }
        val hints = SharedClusterPattern.computeHints(inputs)
        _state.update { it.copy(clusterHints = hints) }
    }.onFailure { logRepository.warn("Verlauf: Cluster-Pattern fehlgeschlagen", it.message ?: "?") }
}
