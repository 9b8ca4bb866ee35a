/*
 * Orders NsEntry values by date ascending, so older entries sort first.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.NsEntry

import java.util.Comparator

class PeriodNsEntryDateComparator<T> : Comparator<NsEntry> {
    override fun compare(a: NsEntry, b: NsEntry): Int = compareValues(a.date, b.date)
}
