/*
 * Orders pairs by their Int first element, ignoring the second.
 */
package de.be10.carbcam.ui.subscription

import kotlin.comparisons.compareValues

class SortedByFirst : java.util.Comparator<Pair<Int, Any>> {
        /**
         * Equal first values give 0.
         */
        override fun compare(a: Pair<Int, Any>, b: Pair<Int, Any>): Int = compareValues(a.first, b.first)
    }
