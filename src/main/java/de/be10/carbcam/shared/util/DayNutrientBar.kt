/*
 * Holds one labeled set of integer nutrient totals, serializable with kotlinx.serialization, and
 * lets callers read one total by a string key.
 */
package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

@Serializable
data class DayNutrientBar(
    val label: String,
    val kh: Int,
    val kcal: Int,
    val fpe: Int,
    val fat: Int,
    val protein: Int,
) {
    /**
     * Keys must match exactly and are case-sensitive; any other key returns 0 instead of failing.
     */
    fun valueForKey(key: String): Int = when (key) {
        "kh" -> kh
        "kcal" -> kcal
        "fpe" -> fpe
        "fat" -> fat
        "protein" -> protein
        else -> 0
    }
}
