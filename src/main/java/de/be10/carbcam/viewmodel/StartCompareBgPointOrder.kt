package de.be10.carbcam.viewmodel

import java.util.Comparator

/**
 * Orders BG points by their minutes relative to the meal.
 */
internal class StartCompareBgPointOrder : Comparator<VerlaufViewModel.BgPoint> {
    /**
     * This is the same ascending relMin order as SelectMealBgPointOrder. Equal values return 0.
     */
    override fun compare(a: VerlaufViewModel.BgPoint, b: VerlaufViewModel.BgPoint): Int =
        compareValues(a.relMin, b.relMin)
}
