package de.be10.carbcam

import java.io.File

/** Sorts newest first by lastModified. */
private class NewestFirstComparator : Comparator<File> {
    /**
     * Arguments are swapped so later timestamps sort first; a missing file reports 0 and sorts
     * last.
     */
    override fun compare(a: File, b: File): Int =
        b.lastModified().compareTo(a.lastModified())
}
