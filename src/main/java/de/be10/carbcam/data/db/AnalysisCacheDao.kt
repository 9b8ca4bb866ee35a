/*
 * Room queries on analysis_cache: upsert by meal timestamp, exact or windowed lookup, and purge by
 * cache time.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AnalysisCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: AnalysisCacheEntity)

    @Query("SELECT * FROM analysis_cache WHERE tsKey = :tsKey LIMIT 1")
    suspend fun forTs(tsKey: Long): AnalysisCacheEntity?

    /** Den zur Mitte von [fromMs, toMs] nächstliegenden Eintrag innerhalb des Fensters. */
    @Query("""
        SELECT * FROM analysis_cache
        WHERE tsKey BETWEEN :fromMs AND :toMs
        ORDER BY ABS(tsKey - (:fromMs + :toMs) / 2)
        LIMIT 1
    """)
    /**
     * Picks the in-window row nearest the midpoint; for 0..1000 the midpoint is 500, so tsKey 480
     * beats 900. Returns null if the window holds none.
     */
    suspend fun fuzzy(fromMs: Long, toMs: Long): AnalysisCacheEntity?

    @Query("DELETE FROM analysis_cache WHERE cachedAtMs < :olderThanMs")
    suspend fun purgeOlderThanWithCount(olderThanMs: Long): Int
}
