package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MealDao {
    /**
     * Includes locally soft-deleted rows. Room re-emits whenever the meals table changes.
     */
    @Query("SELECT * FROM meals WHERE nsUrl = :nsUrl ORDER BY createdAtMs DESC LIMIT :limit")
    fun observeRecent(nsUrl: String, limit: Int = 50): Flow<List<MealEntity>>

    @Query("""
        SELECT * FROM meals
        WHERE nsUrl = :nsUrl AND localDeletedAt IS NULL
        ORDER BY createdAtMs DESC
        LIMIT :limit
    """)
    fun observeRecentActive(nsUrl: String, limit: Int = 50): Flow<List<MealEntity>>

    // All records for nsUrl including local-deleted ones
    @Query("SELECT * FROM meals WHERE nsUrl = :nsUrl ORDER BY createdAtMs DESC LIMIT :limit")
    suspend fun recent(nsUrl: String, limit: Int = 50): List<MealEntity>

    // Active records only
    @Query("""
        SELECT * FROM meals
        WHERE nsUrl = :nsUrl AND localDeletedAt IS NULL
        ORDER BY createdAtMs DESC
        LIMIT :limit
    """)
    suspend fun recentActive(nsUrl: String, limit: Int = 50): List<MealEntity>

    /**
     * Has no localDeletedAt filter, so dirty soft-deleted rows appear here as well as in
     * pendingSoftDeletes. Rows with null dirty never match.
     */
    @Query("SELECT * FROM meals WHERE dirty = 1 AND nsUrl = :nsUrl")
    suspend fun pendingDirtyPosts(nsUrl: String): List<MealEntity>

    @Query("SELECT * FROM meals WHERE localDeletedAt IS NOT NULL AND dirty = 1 AND nsUrl = :nsUrl")
    suspend fun pendingSoftDeletes(nsUrl: String): List<MealEntity>

    @Query("SELECT COUNT(*) FROM meals WHERE nsUrl = :nsUrl AND localDeletedAt IS NULL")
    suspend fun countActive(nsUrl: String): Int

    @Query("SELECT * FROM meals")
    suspend fun allForBackup(): List<MealEntity>

    @Query("SELECT * FROM meals WHERE nsId IN (:nsIds)")
    suspend fun getByIds(nsIds: List<String>): List<MealEntity>

    /**
     * REPLACE overwrites every column of an existing nsId, including dirty and localDeletedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(meals: List<MealEntity>)

    @Query("SELECT * FROM meals WHERE nsId = :nsId")
    suspend fun getById(nsId: String): MealEntity?

    @Query("UPDATE meals SET rawNotes = :rawNotes WHERE nsId = :nsId")
    suspend fun updateRawNotes(nsId: String, rawNotes: String)

    @Query("DELETE FROM meals WHERE nsId = :nsId")
    suspend fun deleteById(nsId: String)

    @Query("UPDATE meals SET dirty = :dirty WHERE nsId = :nsId")
    suspend fun setDirty(nsId: String, dirty: Boolean)

    /**
     * Setting dirty here is what puts the row into pendingSoftDeletes.
     */
    @Query("UPDATE meals SET localDeletedAt = :deletedAtMs, dirty = 1 WHERE nsId = :nsId")
    suspend fun markDeletedSoft(nsId: String, deletedAtMs: Long)

    // ── Cleanup ───────────────────────────────────────────────────────────────

    @Query("DELETE FROM meals WHERE cachedAtMs < :olderThanMs")
    suspend fun purgeOlderThanWithCount(olderThanMs: Long): Int  // returns number of deleted rows

    // Remove clean, active cache entries for a feed that are older than the given cache time
    // and not in keepIds. Never touches dirty or locally-deleted entries.
    @Query("""
        DELETE FROM meals
        WHERE nsUrl = :nsUrl
          AND dirty = 0
          AND localDeletedAt IS NULL
          AND cachedAtMs < :olderThanCachedMs
          AND nsId NOT IN (:keepIds)
    """)
    /**
     * dirty = 0 skips rows whose dirty is null, so those are never pruned here.
     */
    suspend fun pruneStaleNotIn(nsUrl: String, keepIds: List<String>, olderThanCachedMs: Long): Int

    // Like pruneStaleNotIn but for clean, locally-deleted entries: they must have been deleted
    // before raceCutoff, cached before oldestServerMs and not be in keepIds.
    @Query("""
        DELETE FROM meals
        WHERE nsUrl = :nsUrl
          AND localDeletedAt IS NOT NULL
          AND dirty = 0
          AND localDeletedAt < :raceCutoff
          AND cachedAtMs < :oldestServerMs
          AND nsId NOT IN (:keepIds)
    """)
    suspend fun pruneCrossDeviceDeleted(nsUrl: String, keepIds: List<String>, oldestServerMs: Long, raceCutoff: Long): Int

    // ── NS-ID rotation ────────────────────────────────────────────────────────

    // Delete the old record and insert a replacement with a new NS key atomically.
    @Transaction
    suspend fun rotatePrimaryKey(oldNsId: String, newEntity: MealEntity) {
        // Both steps run in one transaction, so a failed insert leaves the old row in place.
        deleteById(oldNsId)
        upsertAll(listOf(newEntity))
    }
}
