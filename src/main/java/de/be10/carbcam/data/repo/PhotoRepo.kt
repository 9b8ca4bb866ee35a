package de.be10.carbcam.data.repo

import android.content.Context
import de.be10.carbcam.data.db.CarbCamDatabase

/** Housekeeping of the locally cached meal photos. */
object PhotoRepo {
    /** Deletes photos of meals older than [days] days and returns how many were deleted. */
    suspend fun deleteOlderThanDays(context: Context, days: Int): Int =
        CarbCamDatabase.get(context).photoDao()
            .purgeOlderThanWithCount(System.currentTimeMillis() - days * 86_400_000L)
}
