/*
 * Turns a meal's creation timestamp into a time-of-day key, then into the matching SharedI18n
 * label.
 */
package de.be10.carbcam.shared.util

object SharedMealCategory {
    fun categoryKeyFor(createdAtMs: Long): String = SharedMealTypeClassifier.timeKey(createdAtMs)

    fun categoryFor(createdAtMs: Long): String {
        // Any key other than the four listed falls back to night.
        return when (categoryKeyFor(createdAtMs)) {
            "breakfast" -> SharedI18n.breakfast
            "lunch" -> SharedI18n.lunch
            "afternoon" -> SharedI18n.afternoon
            "dinner" -> SharedI18n.dinner
            else -> SharedI18n.night
        }
    }
}
