/*
 * Room queries on bg_analysis, keyed by meal timestamp: upsert, read, delete one, or purge stale
 * rows.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BgAnalysisDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: BgAnalysisEntity)

    @Query("SELECT * FROM bg_analysis WHERE tsKey = :tsKey LIMIT 1")
    suspend fun forTs(tsKey: Long): BgAnalysisEntity?

    @Query("DELETE FROM bg_analysis WHERE tsKey = :tsKey")
    suspend fun deleteForTs(tsKey: Long)

    /**
     * Filters on cachedAtMs rather than tsKey and returns the deleted count.
     */
    @Query("DELETE FROM bg_analysis WHERE cachedAtMs < :olderThanMs")
    suspend fun purgeOlderThanWithCount(olderThanMs: Long): Int
}
