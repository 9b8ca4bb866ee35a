/*
 * Orders treatments newest first by parsed created_at.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.shared.api.NsTreatment

/**
 * Sortiert Treatments absteigend nach created_at (neueste zuerst).
 */
internal class TreatmentCreatedAtDescComparator : Comparator<NsTreatment> {
    /**
     * Arguments are swapped: with a at 10:00 and b at 11:00 the result is positive, so b sorts
     * first.
     */
    override fun compare(a: NsTreatment, b: NsTreatment): Int = compareValues(
        NightscoutRepository.parseIsoMs(b.created_at),
        NightscoutRepository.parseIsoMs(a.created_at)
    )
}
