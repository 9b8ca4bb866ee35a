package de.be10.carbcam.data.repository

import de.be10.carbcam.shared.api.CarbCamMeal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Beobachtet zur jeweils aktiven Nightscout-URL die letzten aktiven Mahlzeiten
 * (hoechstens [limit]) und liefert sie als geparste CarbCamMeal-Liste weiter.
 */
internal class MealsFlatMapLatest(
    private val repository: NightscoutRepository,
    private val limit: Int
) {
    /**
     * Each database emission for this url is parsed and passed on until the meal flow completes.
     */
    suspend fun transform(collector: FlowCollector<List<CarbCamMeal>>, url: String) {
        val flow = repository.mealDao.observeRecentActive(url, limit)
        collector.emitAll(MealsParsedFlow(flow))
    }
}
