/*
 * Records one food index's carb count moving from oldCarbs to newCarbs, with source.
 */
package de.be10.carbcam.shared.util

data class RefinementResult(
    val foodIndex: Int,
    val oldCarbs: Int,
    val newCarbs: Int,
    val source: String,
)
