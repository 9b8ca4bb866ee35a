/*
 * Presents a flow of meal entity lists as a flow of parsed meal lists. Collecting it collects the
 * source through MealsParsedCollector, so parsing runs once per emitted list.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.shared.api.CarbCamMeal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MealsParsedFlow(private val flow: Flow<List<MealEntity>>) : Flow<List<CarbCamMeal>> {
    override suspend fun collect(collector: FlowCollector<List<CarbCamMeal>>) {
        flow.collect(MealsParsedCollector(collector))
    }
}
