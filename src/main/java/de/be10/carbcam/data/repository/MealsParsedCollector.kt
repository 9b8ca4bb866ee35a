/*
 * Wraps a collector of parsed meals so it can receive lists of stored meal entities instead.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.shared.api.CarbCamMeal

import kotlinx.coroutines.flow.FlowCollector

internal class MealsParsedCollector(
    private val collector: FlowCollector<List<CarbCamMeal>>
) : FlowCollector<List<MealEntity>> {
    override suspend fun emit(value: List<MealEntity>) {
        // Each list is parsed whole, one meal per entity, keeping its order and size.
        collector.emit(value.map { e -> CarbCamNoteParser.parse(e) })
    }
}
