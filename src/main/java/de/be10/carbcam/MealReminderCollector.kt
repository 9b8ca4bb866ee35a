package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Collector für `collect { s -> ... }` in [CarbCamApp.onCreate]. */
internal class MealReminderCollector(
    private val lastEnabled: Ref.ObjectRef<Boolean?>,
    private val app: CarbCamApp,
) : FlowCollector<CarbCamSettings> {
    override suspend fun emit(value: CarbCamSettings) {
        // One reminder job serves all four reminder kinds and stays scheduled while any is
        // enabled.
        val any = value.mealReminderEnabled || value.bolusReminderEnabled ||
            value.engagementReminderEnabled || value.mealtimeQuestionReminderEnabled
        // While lastEnabled is null, the first emission always enqueues or cancels; afterwards
        // only changes act.
        if (any != lastEnabled.element) {
            lastEnabled.element = any
            if (any) app.enqueueMealReminder() else app.cancelMealReminder()
        }
    }
}
