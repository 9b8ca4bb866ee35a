package de.be10.carbcam.data.db

import androidx.room.Entity

/**
 * Cached timestamp row of corr_series_cache, keyed by (nsUrl, dateMs).
 */
@Entity(
    tableName = "corr_series_cache",
    primaryKeys = ["nsUrl", "dateMs"],
)
/**
 * Key-only row: inserting an existing (nsUrl, dateMs) pair collides with the primary key.
 */
data class CorrSeriesEntity(
    val nsUrl: String,
    val dateMs: Long,
)
