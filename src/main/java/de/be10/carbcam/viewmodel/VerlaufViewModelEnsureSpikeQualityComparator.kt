package de.be10.carbcam.viewmodel

import kotlin.comparisons.compareValues

/**
 * Orders BgPoint values by relMin, smallest first; equal relMin compares as zero.
 */
class VerlaufViewModelEnsureSpikeQualityComparator<T> : Comparator<VerlaufViewModel.BgPoint> {
    override fun compare(a: VerlaufViewModel.BgPoint, b: VerlaufViewModel.BgPoint) =
        compareValues(a.relMin, b.relMin)
}
