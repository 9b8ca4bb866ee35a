/*
 * Three-level classification whose declaration order is LOW, MEDIUM, HIGH.
 */
package de.be10.carbcam.shared.util

enum class GiClass { LOW, MEDIUM, HIGH }
