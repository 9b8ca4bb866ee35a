/*
 * Serializable meal journal event with ns_id, action and a Long ts_ms; install_id defaults to null
 * when omitted.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class MealJournalEvent(
    val ns_id: String,
    val action: String,
    val ts_ms: Long,
    val install_id: String? = null,
)
