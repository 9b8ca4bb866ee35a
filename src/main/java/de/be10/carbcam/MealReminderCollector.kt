/*
 * Enqueues or cancels the meal reminder only when the combined state of four reminder flags
 * changes; any single flag on counts as enabled.
 */
package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.flow.FlowCollector

/** Collector für `collect { s -> ... }` in [CarbCamApp.onCreate]. */
internal class MealReminderCollector(
    private val app: CarbCamApp,
) : FlowCollector<CarbCamSettings> {
    /**
     * Null before the first emission, so the first value always enqueues or cancels.
     */
    private var lastEnabled: Boolean? = null

    override suspend fun emit(value: CarbCamSettings) {
        val any = value.mealReminderEnabled || value.bolusReminderEnabled ||
            value.engagementReminderEnabled || value.mealtimeQuestionReminderEnabled
        if (any != lastEnabled) {
            lastEnabled = any
            if (any) app.enqueueMealReminder() else app.cancelMealReminder()
        }
    }
}
