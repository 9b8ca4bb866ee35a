package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/** Carbohydrate total for a single labeled day bar. */
@Serializable data class DayBarData(val label: String, val carbs: Int)
