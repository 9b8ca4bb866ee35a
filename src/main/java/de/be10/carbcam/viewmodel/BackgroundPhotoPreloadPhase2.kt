/*
 * Looks up photos for a batch of meals in parallel, keyed by each meal's creation time, merges
 * non-empty lists into the view model's photo map and always logs the count found.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.backgroundPhotoPreloadPhase2(
    phase2: List<CarbCamMeal>,
    model: VerlaufViewModel,
) {
    val fetched: List<Pair<Long, List<String>>> =
        runCatching {
            coroutineScope {
                phase2.map { m ->
                    async {
                        // Each meal catches its own failure, so a failed lookup only empties that
                        // meal's list instead of dropping the batch.
                        val urls = runCatching { model.photoRepository.loadPhotosForMeal(m) }
                            .getOrElse { e ->
                                model.logRepository.warn(
                                    "Verlauf: eid-Lookup Photo-Fetch Fehler",
                                    "eid=${m.entryId} err=${e.message}",
                                )
                                emptyList()
                            }
                        m.createdAtMs to urls
                    }
                }.awaitAll()
            }
        }.getOrElse { emptyList() }
    // If two meals share a createdAtMs, toMap keeps the later one.
    val nonEmpty = fetched.filter { (_, urls) -> urls.isNotEmpty() }.toMap()
    if (nonEmpty.isNotEmpty()) {
        model._state.update { s -> s.copy(photos = s.photos + nonEmpty) }
    }
    // found counts the list before toMap, so it can exceed the number of entries actually merged.
    model.logRepository.info(
        "Verlauf: eid-Lookup Background-Ende",
        "candidates=${phase2.size} found=${fetched.count { it.second.isNotEmpty() }}",
    )
}
