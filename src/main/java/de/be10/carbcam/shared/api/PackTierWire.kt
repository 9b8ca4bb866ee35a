/*
 * Serializable wire record of a tier with its credits and abo_nr, all required when decoding.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class PackTierWire(val tier: Int, val credits: Int, val abo_nr: Int)
