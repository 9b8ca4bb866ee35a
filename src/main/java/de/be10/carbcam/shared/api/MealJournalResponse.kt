/*
 * Serializable meal journal reply; absent events, last_ts or count decode as empty or zero.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class MealJournalResponse(
    val events: List<MealJournalEvent> = emptyList(),
    val last_ts: Long = 0L,
    val count: Int = 0,
)
