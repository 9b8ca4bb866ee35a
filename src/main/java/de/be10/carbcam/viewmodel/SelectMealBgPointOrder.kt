package de.be10.carbcam.viewmodel

import java.util.Comparator

/**
 * Orders BG points by their minutes relative to the meal.
 */
internal class SelectMealBgPointOrder : Comparator<VerlaufViewModel.BgPoint> {
    /**
     * Ascending relMin, so the earliest point comes first. Equal values return 0.
     */
    override fun compare(a: VerlaufViewModel.BgPoint, b: VerlaufViewModel.BgPoint): Int =
        compareValues(a.relMin, b.relMin)
}
