package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Nightscout-Entry. Alle Felder nullable/Default, damit fehlende Felder
 * im Response den Parse nicht scheitern lassen.
 */
@Serializable
data class NsEntry(
    val _id: String? = null,
    val identifier: String? = null,
    val date: Long = 0L,
    val sgv: Double = 0.0,
    val direction: String? = null,
    val device: String? = null,
    val type: String? = null,
)
