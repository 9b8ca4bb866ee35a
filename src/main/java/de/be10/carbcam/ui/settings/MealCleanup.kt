package de.be10.carbcam.ui.settings

import android.content.Context
import de.be10.carbcam.CarbCamApp

/**
 * Deletes the app's meals from Nightscout (and then from the local cache): those older than a
 * number of days, or all of them. [onProgress] gets (done, total) after each meal.
 */
internal object MealCleanup {
    suspend fun deleteOlderThan(context: Context, days: Int, onProgress: (Int, Int) -> Unit): Int =
        repo(context).bulkDeleteTreatments(System.currentTimeMillis() - days * 86_400_000L, onProgress).size

    suspend fun deleteAll(context: Context, onProgress: (Int, Int) -> Unit): Int =
        repo(context).bulkDeleteTreatments(null, onProgress).size

    private fun repo(context: Context) = (context.applicationContext as CarbCamApp).container.nightscoutRepository
}
