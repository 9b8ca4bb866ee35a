/*
 * Parses confidence labels case-insensitively, mapping null or any unknown label to MEDIUM.
 */
package de.be10.carbcam.shared.api

enum class Confidence {
    HIGH, MEDIUM, LOW;
    companion object {
        fun fromString(s: String?): Confidence = when (s?.lowercase()) {
            "high" -> HIGH
            "low" -> LOW
            else -> MEDIUM
        }
    }
}
