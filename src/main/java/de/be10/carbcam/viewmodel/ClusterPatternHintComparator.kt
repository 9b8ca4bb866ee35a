/*
 * Supplies date ordering for sorting functions such as sortedWith.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.NsEntry
import kotlin.comparisons.compareValues

/**
 * Sortiert [NsEntry] aufsteigend nach date.
 */
class ClusterPatternHintComparator : Comparator<NsEntry> {
    /**
     * Equal dates return 0.
     */
    override fun compare(a: NsEntry, b: NsEntry): Int = compareValues(a.date, b.date)
}
