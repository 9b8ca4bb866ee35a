package de.be10.carbcam.viewmodel

/**
 * Casts both sides to NsEntry, so other element types throw; sorts ascending by date.
 */
class VerlaufViewModelComputeWindowFindingsComparator<T> : java.util.Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?
    ) = kotlin.comparisons.compareValues((a as de.be10.carbcam.shared.api.NsEntry).date, (b as de.be10.carbcam.shared.api.NsEntry).date)
}
