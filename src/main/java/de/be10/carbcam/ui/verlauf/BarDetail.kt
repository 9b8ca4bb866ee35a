/*
 * Immutable record of one chart bar's bucket, nutrient, average text, count and percent.
 */
package de.be10.carbcam.ui.verlauf

data class BarDetail(val bucket: String, val nutrient: String, val avgStr: String, val count: Int, val pct: Int)
