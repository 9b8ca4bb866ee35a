/*
 * Pairs a label and carbohydrate total with a start timestamp in milliseconds.
 */
package de.be10.carbcam.ui.verlauf

data class DayCarbs(val label: String, val carbs: Int, val dayStartMs: Long)
