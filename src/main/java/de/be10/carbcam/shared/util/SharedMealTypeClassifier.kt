package de.be10.carbcam.shared.util

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Mahlzeit-Klassifikation nach Uhrzeit und Kohlenhydraten.
 */
object SharedMealTypeClassifier {

    /**
     * Klassifiziere eine Mahlzeit anhand von Uhrzeit + Carbs.
     *
     * Snack = carbs in [1, 20). Sonst Zeit-basierte Zuordnung.
     *
     * Uhrzeiten:
     * - Breakfast 05:00–10:59
     * - Lunch     11:00–13:59
     * - Afternoon 14:00–16:59
     * - Dinner    17:00–20:59
     * - Night     21:00–04:59
     *
     * Edge: carbs == 0 fällt ins Zeit-Bucket, nicht zu "Snack".
     */
    fun classify(mealMs: Long, carbsG: Int): SharedMealType {
        // 1 until 20 covers 1..19. 19 g is SNACK, while 20 g, 0 g and negative values fall through
        // to time of day.
        if (carbsG in 1 until SNACK_CARB_MAX) return SharedMealType.SNACK
        return timeType(mealMs)
    }

    /**
     * Stable DB-Key für [classify].
     */
    fun classifyKey(mealMs: Long, carbsG: Int): String = classify(mealMs, carbsG).key

    /**
     * Klassifiziert nur nach Tageszeit (lokale Systemzeitzone).
     */
    fun timeType(mealMs: Long): SharedMealType {
        // Always uses the device's current zone, so the same timestamp can classify differently
        // after a zone change.
        val hour = Instant.fromEpochMilliseconds(mealMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .hour
        // NIGHT is the fallback, so it covers both 21–23 and 0–4 across midnight.
        return when (hour) {
            in 5..10 -> SharedMealType.BREAKFAST
            in 11..13 -> SharedMealType.LUNCH
            in 14..16 -> SharedMealType.AFTERNOON
            in 17..20 -> SharedMealType.DINNER
            else -> SharedMealType.NIGHT
        }
    }

    /**
     * Bucket-Index 0..4 für Stats-Gruppierung (Breakfast/Lunch/Afternoon/Dinner/Night).
     * Snack wird hier nicht bucketed — nur die fünf Tageszeiten.
     */
    fun timeBucketIndex(mealMs: Long): Int = when (timeType(mealMs)) {
        // timeType never returns SNACK, so the else branch only receives NIGHT.
        SharedMealType.BREAKFAST -> 0
        SharedMealType.LUNCH -> 1
        SharedMealType.AFTERNOON -> 2
        SharedMealType.DINNER -> 3
        else -> 4
    }

    /** Lokalisiertes Label, kommt unmittelbar aus [SharedI18n]. */
    fun localizedLabel(type: SharedMealType): String = when (type) {
        SharedMealType.BREAKFAST -> SharedI18n.breakfast
        SharedMealType.LUNCH -> SharedI18n.lunch
        SharedMealType.AFTERNOON -> SharedI18n.afternoon
        SharedMealType.DINNER -> SharedI18n.dinner
        SharedMealType.NIGHT -> SharedI18n.night
        // Snack reuses the food-category label, not a time-of-day label.
        SharedMealType.SNACK -> SharedI18n.foodCategorySnack
    }

    /** Exklusive Obergrenze der Carbs, unterhalb derer [classify] "snack" liefert. */
    const val SNACK_CARB_MAX = 20

    /** Stable timeKey-Helfer für die 5 Tageszeit-Buckets (nie Snack). */
    fun timeKey(mealMs: Long): String = timeType(mealMs).key
}
