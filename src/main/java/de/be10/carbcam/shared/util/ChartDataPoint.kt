/*
 * Holds one serializable chart point: a label with kh, kcal and fpe values.
 */
package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/**
 * Fat and protein default to 0 when omitted.
 */
@Serializable data class ChartDataPoint(val label: String, val kh: Float, val kcal: Float, val fpe: Float, val fat: Float = 0f, val protein: Float = 0f)
