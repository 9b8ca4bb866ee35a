package de.be10.carbcam.shared.util

/**
 * Mahlzeit-Typen nach Tageszeit bzw. Snack.
 */
enum class SharedMealType {
    BREAKFAST,
    LUNCH,
    AFTERNOON,
    DINNER,
    NIGHT,
    SNACK;

    /** Stable Key für DB ↔ Anzeige-Mapping. */
    val key: String get() = when (this) {
        // These strings are stored; changing one breaks matching of existing rows.
        BREAKFAST -> "breakfast"
        LUNCH -> "lunch"
        AFTERNOON -> "afternoon"
        DINNER -> "dinner"
        NIGHT -> "night"
        SNACK -> "snack"
    }
}
