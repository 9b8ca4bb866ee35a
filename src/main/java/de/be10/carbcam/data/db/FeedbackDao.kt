/*
 * Reads and writes feedback_history: entries are inserted or replaced, found by local id or server
 * id, listed newest first, and patched in place for status, replies or the acknowledged flag. The
 * Flow queries re-emit whenever the table changes.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FeedbackDao {
    /**
     * REPLACE deletes any row clashing on id or on the unique serverId before inserting; with id =
     * 0 Room assigns a fresh id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: FeedbackEntity): Long

    @Update
    suspend fun update(entry: FeedbackEntity)

    @Query("SELECT * FROM feedback_history WHERE serverId = :serverId LIMIT 1")
    suspend fun byServerId(serverId: Long): FeedbackEntity?

    @Query("SELECT * FROM feedback_history WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): FeedbackEntity?

    @Query("SELECT * FROM feedback_history ORDER BY sentAtMs DESC LIMIT :limit")
    suspend fun recent(limit: Int = 50): List<FeedbackEntity>

    @Query("SELECT * FROM feedback_history ORDER BY sentAtMs DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<FeedbackEntity>>

    /**
     * Room stores the Boolean as 0/1; entities default to acknowledged = true, so only entries
     * created with false count.
     */
    @Query("SELECT COUNT(*) FROM feedback_history WHERE acknowledged = 0")
    fun observeUnreadCount(): Flow<Int>

    @Query("UPDATE feedback_history SET acknowledged = 1 WHERE id = :id")
    suspend fun acknowledge(id: Long)

    /** Updates only repliesJson, leaving status/statusComment untouched. */
    @Query("UPDATE feedback_history SET repliesJson = :repliesJson WHERE serverId = :serverId")
    suspend fun updateRepliesJson(serverId: Long, repliesJson: String)

    /**
     * Rows whose serverId is null never match, because NULL = value is not true in SQL.
     */
    @Query("UPDATE feedback_history SET status = :status, statusComment = :comment, statusUpdatedAtMs = :updatedAt WHERE serverId = :serverId")
    suspend fun updateStatus(serverId: Long, status: String, comment: String?, updatedAt: Long?)

    @Query("DELETE FROM feedback_history WHERE sentAtMs < :olderThanMs")
    suspend fun purgeOlderThan(olderThanMs: Long)

    @Query("DELETE FROM feedback_history WHERE id = :id")
    suspend fun deleteById(id: Long)
}
