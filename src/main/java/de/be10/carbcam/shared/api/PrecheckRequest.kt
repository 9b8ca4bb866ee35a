/*
 * Request body pairing key and phash with their list forms and the cc_ fields.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * entry_id and meal_time may be left out and then default to null.
 */
@Serializable
data class PrecheckRequest(
    val key: String,
    val phash: String,
    val keys: List<String>,
    val phashes: List<String>,
    val cc_install: String,
    val cc_tier: String,
    val cc_version: String,
    val entry_id: String? = null,
    val meal_time: String? = null,
)
