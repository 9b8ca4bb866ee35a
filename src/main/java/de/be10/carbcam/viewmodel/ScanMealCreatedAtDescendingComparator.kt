/*
 * Orders meals newest first by comparing b's creation time against a's.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.CarbCamMeal

import java.util.Comparator

class ScanMealCreatedAtDescendingComparator<T> : Comparator<CarbCamMeal> {
    override fun compare(a: CarbCamMeal, b: CarbCamMeal): Int = compareValues(b.createdAtMs, a.createdAtMs)
}
