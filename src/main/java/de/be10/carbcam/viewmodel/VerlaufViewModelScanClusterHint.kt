/*
 * Builds a pattern hint for scanned foods by picking up to eight recent meals from the state whose
 * food names score at least threshold against the non-blank scan names. It then fetches one block
 * of BG readings covering all of those meals and cuts an 8-hour curve from each meal's start,
 * which SharedClusterPattern turns into hints. The first hint, or null, is written to
 * clusterHintText. It is also cached under the name list, except when no BG readings arrive or an
 * error occurs; those cases only clear the state.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.BgCurveSample
import de.be10.carbcam.shared.util.SharedClusterPattern
import de.be10.carbcam.shared.util.SharedMealSim
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Scan-Flow: sucht in den letzten [days] Tagen Mahlzeiten, die den erkannten
 * Lebensmitteln aehnlich sind, und berechnet aus deren BG-Verlauf einen
 * Cluster-Hint. Schreibt das Ergebnis auf den State; null wenn zu wenig
 * Treffer (<4), keine BG-Daten vorliegen oder ein Fehler auftritt.
 */
internal class VerlaufViewModelScanClusterHint(
    private val foodNames: List<String>,
    private val model: VerlaufViewModel,
    private val days: Int,
    private val threshold: Double
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val clusterNames = foodNames.filter { it.isNotBlank() }
            if (clusterNames.isEmpty()) {
                model._state.update { it.copy(clusterHintText = null) }
                return
            }
            val nowMs = System.currentTimeMillis()
            // Because 24L is a Long, the product is computed in Long and cannot overflow Int; days
            // = 14 gives a window of 1,209,600,000 ms.
            val lowMs = nowMs - days * 24L * 3600L * 1000L
            val matches = model._state.value.meals
                .filter { m ->
                    m.createdAtMs in lowMs..nowMs &&
                        m.foods.isNotEmpty() &&
                        SharedMealSim.mealNameSim(
                            clusterNames,
                            m.foods.map { it.name }
                        ) >= threshold
                }
                .sortedByDescending { it.createdAtMs }
                .take(8)
            // With fewer than four matches, null is cached for these names as well as shown in the
            // state.
            if (matches.size < 4) {
                model._state.update { it.copy(clusterHintText = null) }
                model.clusterHintCache.put(clusterNames, null)
                return
            }
            val earliest = matches.minOf { it.createdAtMs }
            val latest = matches.maxOf { it.createdAtMs }
            // BG-Fenster reicht bis 8 h nach der juengsten Mahlzeit
            val anchor = latest + 8L * 3600L * 1000L
            // Span in minutes from the oldest meal to 8 h after the newest. If the meals are 48 h
            // apart, the span is 56 h, so needSpanMin = 3361. needCount is then 3361 / 3 + 256 =
            // 1376, one reading per three minutes plus extra room.
            val needSpanMin = ((anchor - earliest) / 60000L).toInt() + 1
            val needCount = needSpanMin / 3 + 256
            val allBg = model.nightscoutRepository.fetchBgAround(
                anchor,
                needSpanMin,
                0,
                needCount
            )
            // An empty result returns without writing to clusterHintText's cache.
            val sortedBg = allBg.sortedBy { it.date }
            if (sortedBg.isEmpty()) {
                model._state.update { it.copy(clusterHintText = null) }
                return
            }
            val clusterInputs = matches.map { m ->
                val start = m.createdAtMs
                val end = start + 8L * 3600L * 1000L
                // Each meal scans the whole sorted list and keeps readings within [start, start +
                // 8 h]. Minute offsets are truncated, so a reading 125,000 ms after start becomes
                // minute 2.
                val samples = sortedBg.asSequence()
                    .filter { it.date in start..end }
                    .map { entry ->
                        BgCurveSample(
                            ((entry.date - start) / 60000.0).toInt(),
                            entry.sgv.toInt()
                        )
                    }
                    .toList()
                SharedClusterPattern.ClusterMealInput("scan", samples)
            }
            val hints = SharedClusterPattern
                .computeHints(clusterInputs)
            // Only the first hint is used; an empty list yields null.
            val line = hints.firstOrNull()
            model._state.update { it.copy(clusterHintText = line) }
            model.clusterHintCache.put(clusterNames, line)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops. Other failures are logged and clear
            // the state without touching the cache.
            if (t is CancellationException) throw t
            model.logRepository.warn("Scan: Cluster-Pattern fehlgeschlagen", t.message ?: "?")
            model._state.update { it.copy(clusterHintText = null) }
        }
    }
}
