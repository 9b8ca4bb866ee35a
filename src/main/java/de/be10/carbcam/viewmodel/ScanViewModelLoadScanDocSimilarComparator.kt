/*
 * Sorts pairs by their Double second value, highest first.
 */
package de.be10.carbcam.viewmodel

import kotlin.comparisons.compareValues

class ScanViewModelLoadScanDocSimilarComparator<T> : Comparator<T> {
    /**
     * Passing b before a reverses compareValues, so 0.9 sorts before 0.4.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
}
