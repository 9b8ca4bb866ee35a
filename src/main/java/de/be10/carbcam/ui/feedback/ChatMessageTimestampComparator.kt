/*
 * Orders chat messages by timestamp, smallest first.
 */
package de.be10.carbcam.ui.feedback

import kotlin.comparisons.compareValues

// Nachrichten ohne Zeitstempel zählen als 0.
private class ChatMessageTimestampComparator<T> : Comparator<T> {
    /**
     * Both arguments must be UiChatMessage; the casts throw for anything else.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as UiChatMessage).timestampMs
            ?: 0L,
        (b as UiChatMessage).timestampMs
            ?: 0L,
    )
}
