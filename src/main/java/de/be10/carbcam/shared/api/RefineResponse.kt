/*
 * Serializable record holding a status string plus optional foods, correction count, duration and
 * message.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
public data class RefineResponse(
    val status: String = "pending",
    val foods: List<RefinedFood>? = null,
    val corrections: Int? = null,
    val duration_ms: Long? = null,
    val message: String? = null,
)
