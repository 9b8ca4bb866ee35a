/*
 * Orders BgPoint values by ascending relMin.
 */
package de.be10.carbcam.viewmodel

import kotlin.comparisons.compareValues

class VerlaufViewModelGatherMealsComparator<T> : Comparator<VerlaufViewModel.BgPoint> {
    /**
     * Equal relMin values compare as 0, so stable sorts keep their input order.
     */
    override fun compare(a: VerlaufViewModel.BgPoint, b: VerlaufViewModel.BgPoint) =
        compareValues(a.relMin, b.relMin)
}
