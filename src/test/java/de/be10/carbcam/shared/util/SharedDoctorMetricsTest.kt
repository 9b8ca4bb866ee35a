/*
 * Checks that extractCleanCorrections keeps a lone correction bolus, with its BG before and three
 * hours after, and drops boluses that have another one minutes away.
 */
package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.util.SharedDoctorMetrics.TimedBg
import de.be10.carbcam.shared.util.SharedDoctorMetrics.TimedTreatment
import org.junit.Assert.assertEquals
import org.junit.Test

class SharedDoctorMetricsTest {

    private val t0 = 1_700_000_000_000L
    private val min = 60_000L
    // 250 mg/dL at the bolus, 150 three hours later.
    private val bg = listOf(TimedBg(t0, 250), TimedBg(t0 + 180 * min, 150))

    @Test
    fun aLoneCorrectionCountsAndOneWithAnotherBolusMinutesApartDoesNot() {
        val lone = SharedDoctorMetrics.extractCleanCorrections(listOf(TimedTreatment(t0, 2.0, null)), bg)
        // The sensitivity works out as (250 − 150) / 2 U = 50 mg/dL per unit.
        assertEquals(listOf(50.0), lone.map { (it.preBgMgDl - it.post3hBgMgDl) / it.bolusU })

        val stacked = listOf(TimedTreatment(t0, 2.0, null), TimedTreatment(t0 + 5 * min, 1.0, null))
        // A second bolus 5 minutes later disqualifies both, so no correction is left.
        assertEquals(emptyList<Any>(), SharedDoctorMetrics.extractCleanCorrections(stacked, bg))
    }
}
