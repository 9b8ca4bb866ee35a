/*
 * Serializable pack settings; missing fields default to no presets, a step of 5, and zeros.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class TopupPacksConfig(
    val presets: List<Int> = emptyList(),
    val step: Int = 5,
    val step_from: Int = 0,
    val max: Int = 0,
)
