/*
 * Serializable log line: timestamp, level and message strings, plus an optional data string that
 * defaults to null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class LogLineWire(
    val ts: String,
    val level: String,
    val msg: String,
    val data: String? = null,
)
