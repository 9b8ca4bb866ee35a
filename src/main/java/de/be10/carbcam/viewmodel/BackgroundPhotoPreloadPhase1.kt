/*
 * Loads photo URL lists for a batch of meals in parallel and merges the non-empty ones into the
 * view model's photo map, logging the outcome either way.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.backgroundPhotoPreloadPhase1(
    phase1: List<CarbCamMeal>,
    model: VerlaufViewModel,
) {
    val fetched: List<Pair<Long, List<String>>> =
        runCatching {
            // If one load throws, the whole batch fails: every result is dropped and an empty list
            // is used.
            coroutineScope {
                phase1.map { m ->
                    async { loadPhase1Photos(m, model) }
                }.awaitAll()
            }
        }.getOrElse { e ->
            model.logRepository.warn("Verlauf: Server-Fotos Background-Fetch Fehler", e.message)
            emptyList()
        }
    val nonEmpty = fetched.filter { (_, urls) -> urls.isNotEmpty() }.toMap()
    if (nonEmpty.isNotEmpty()) {
        // Map plus lets new keys replace existing entries with the same key.
        model._state.update { s -> s.copy(photos = s.photos + nonEmpty) }
        model.logRepository.info(
            "Verlauf: Server-Fotos nachgeladen",
            "meals=${nonEmpty.size}",
        )
    } else {
        // This warning is also logged when the batch failed or when phase1 is empty.
        model.logRepository.warn(
            "Verlauf: Server-Fotos Background-Fetch leer",
            "Alle ${phase1.size} Kandidaten lieferten 0 Fotos (404 oder decode-Fehler)",
        )
    }
}
