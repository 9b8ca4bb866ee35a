package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal

import java.util.Comparator

/**
 * Sorts meals by createdAtMs ascending, so the oldest come first.
 */
class DayAnalysisMealCreatedAtComparator<T> : Comparator<CarbCamMeal> {
    override fun compare(a: CarbCamMeal, b: CarbCamMeal): Int = compareValues(a.createdAtMs, b.createdAtMs)
}
