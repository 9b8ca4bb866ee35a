package de.be10.carbcam.data.api

import kotlinx.serialization.Serializable

/** POST-Body für das Mahlzeitenjournal. */
@Serializable
data class MealJournalPostBody(
    val ns_url: String,
    val ns_id: String,
    val action: String,
    val ts_ms: Long
)
