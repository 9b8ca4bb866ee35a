package de.be10.carbcam.shared.util

import kotlin.math.abs

/**
 * Pure Nightscout meal/bolus reminder decisions.
 */
object SharedMealReminderLogic {

    const val DEFAULT_MIN_CARBS_G = 20.0

    /** Maximum meal age for a bolus reminder */
    const val MEAL_BOLUS_MAX_AGE_MS: Long = 30 * 60 * 1000L

    /** Bolus within 15 minutes of the meal timestamp */
    const val MATCH_WINDOW_MS: Long = 15 * 60 * 1000L

    /** Delay before scanning NS for a bolus following a meal */
    const val BOLUS_REMINDER_SCAN_DELAY_MS: Long = 25 * 60 * 1000L

    const val NOTIFIED_KEEP_LAST = 50

    /**
     * The comparison is strict, so exactly 20 g is not enough.
     */
    fun hasEnoughCarbs(carbs: Double, minCarbsG: Double = DEFAULT_MIN_CARBS_G): Boolean =
        carbs > minCarbsG

    /**
     * A treatment also counts when its notes mention CarbCam in any letter case.
     */
    fun isCarbCamTreatment(enteredBy: String?, notes: String?): Boolean =
        SharedNsConstants.isCarbCamTreatment(enteredBy) ||
            (notes?.contains("CarbCam", ignoreCase = true) == true)

    /** Meal must be at least 15 min old before checking for a bolus */
    fun isOldEnoughForReminder(treatmentMs: Long, nowMs: Long): Boolean =
        nowMs - treatmentMs >= MATCH_WINDOW_MS

    fun hasBolus(insulin: Double?): Boolean = (insulin ?: 0.0) > 0

    /**
     * A meal is eligible when it is 15 to 30 minutes old, with both ends inclusive.
     */
    fun isMealEligibleForBolusReminder(mealMs: Long, nowMs: Long): Boolean {
        val age = nowMs - mealMs
        return age in MATCH_WINDOW_MS..MEAL_BOLUS_MAX_AGE_MS
    }

    /**
     * A bolus matches when it falls up to 15 minutes before or after the meal.
     */
    fun isBolusForMeal(mealMs: Long, bolusMs: Long): Boolean =
        abs(mealMs - bolusMs) <= MATCH_WINDOW_MS

    /**
     * This assumes ids are appended in order, so the newest 50 are kept.
     */
    fun trimNotifiedIds(ids: List<String>): List<String> =
        if (ids.size <= NOTIFIED_KEEP_LAST) ids else ids.takeLast(NOTIFIED_KEEP_LAST)
}
