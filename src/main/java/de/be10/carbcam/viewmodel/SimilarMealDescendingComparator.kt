package de.be10.carbcam.viewmodel

// Sortiert die Similar-Liste absteigend nach similarity
class SimilarMealDescendingComparator<T> : Comparator<T?> {
    /**
     * Arguments are swapped for descending order; each must be a SimilarMeal.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues((b as VerlaufViewModel.SimilarMeal).similarity, (a as VerlaufViewModel.SimilarMeal).similarity)
}
