package de.be10.carbcam.shared.util

/**
 * Scan offset in minutes — pure logic, no Android deps.
 */
object SharedScanOffset {
    /**
     * Lower bound, so clampDefault raises negative offsets to zero.
     */
    const val MIN = 0
    /** Upper bound in minutes. */
    const val MAX = 90
    /** Default offset. */
    const val DEFAULT_MIN = 0

    /** Bound the value to [MIN]..[MAX]. */
    fun clampDefault(min: Int): Int = min.coerceIn(MIN, MAX)
}
