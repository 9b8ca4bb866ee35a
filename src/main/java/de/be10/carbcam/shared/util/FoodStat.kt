/*
 * Serializable pairing of a food name with an integer count.
 */
package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

@Serializable
data class FoodStat(val name: String, val count: Int)
