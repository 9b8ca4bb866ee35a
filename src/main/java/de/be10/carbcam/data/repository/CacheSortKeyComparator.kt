package de.be10.carbcam.data.repository

import kotlin.comparisons.compareValues

// Orders item indices by the cache sort key stored at each index.
private class CacheSortKeyComparator<T>(
    private val cacheSortKeys: List<String>
) : Comparator<Any> {
    /**
     * Each element must be a Number indexing cacheSortKeys, or the cast or lookup throws.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues(cacheSortKeys[(a as Number).toInt()], cacheSortKeys[(b as Number).toInt()])
}
