/*
 * Enqueues or cancels the restaurant reminder only when its flag changes, so repeated emissions
 * with the same flag cause no work.
 */
package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import kotlinx.coroutines.flow.FlowCollector

/** Collector für `collect { s -> ... }` in [CarbCamApp.onCreate]. */
internal class RestaurantReminderCollector(
    private val app: CarbCamApp,
) : FlowCollector<CarbCamSettings> {
    /**
     * Null at first, so the first emission always enqueues or cancels.
     */
    private var lastEnabled: Boolean? = null

    override suspend fun emit(value: CarbCamSettings) {
        if (value.restaurantReminderEnabled != lastEnabled) {
            lastEnabled = value.restaurantReminderEnabled
            if (value.restaurantReminderEnabled) app.enqueueRestaurantReminder()
            else app.cancelRestaurantReminder()
        }
    }
}
