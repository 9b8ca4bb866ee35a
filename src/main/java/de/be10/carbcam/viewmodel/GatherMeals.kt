package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal
import java.text.SimpleDateFormat
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Lädt BG-Kurven + Marker für alle übergebenen Mahlzeiten **parallel**
 * und liefert [GatheredMeal]-Einträge zurück (Meals ohne BG-Daten werden
 * übersprungen).
 */
internal suspend fun gatherMeals(
    meals: List<CarbCamMeal>,
    model: VerlaufViewModel,
    format: SimpleDateFormat,
    nowMs: Long
): List<VerlaufViewModel.GatheredMeal> = coroutineScope {
    // All meals load concurrently; results keep input order, and meals without BG data drop out.
    meals.map { meal ->
        async { gatherMealEntry(meal, model, format, nowMs) }
    }.awaitAll().filterNotNull()
}
