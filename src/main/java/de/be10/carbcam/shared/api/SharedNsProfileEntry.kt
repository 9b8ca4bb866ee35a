/*
 * Serializable schedule entry pairing an HH:mm start time with its value.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * findValueAt expects entries sorted by time and skips unparsable times.
 */
@Serializable
data class SharedNsProfileEntry(
    val time: String,
    val value: Double,
)
