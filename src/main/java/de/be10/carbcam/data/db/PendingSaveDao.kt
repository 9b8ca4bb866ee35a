/*
 * Queues saves in pending_saves and moves each row through text status values. getPending returns
 * queued and failed rows oldest first, markSending claims one, and markFailed records either a
 * retryable 'failed' or a permanent 'error' with its message. A row left in 'sending' is counted
 * by pendingCount but not returned by getPending.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingSaveDao {

    @Insert
    suspend fun insert(entity: PendingSaveEntity): Long

    @Query("SELECT * FROM pending_saves WHERE status IN ('queued', 'failed') ORDER BY createdAtMs ASC")
    suspend fun getPending(): List<PendingSaveEntity>

    @Query("SELECT * FROM pending_saves ORDER BY createdAtMs DESC")
    fun observePending(): Flow<List<PendingSaveEntity>>

    @Query("UPDATE pending_saves SET status = 'sending' WHERE id = :id")
    suspend fun markSending(id: Long)

    // status: 'failed' = will retry automatically; 'error' = permanent, won't retry
    @Query("UPDATE pending_saves SET status = :status, lastError = :error WHERE id = :id")
    suspend fun markFailed(id: Long, status: String = "failed", error: String)

    @Query("DELETE FROM pending_saves WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Only queued or failed rows for the entry are dropped; a row already in 'sending' stays.
     */
    @Query("DELETE FROM pending_saves WHERE entryId = :entryId AND status IN ('queued', 'failed')")
    suspend fun deleteByEntryId(entryId: String)

    @Query("DELETE FROM pending_saves WHERE status = 'done' OR status = 'error'")
    suspend fun purgeDone()

    @Query("SELECT COUNT(*) FROM pending_saves WHERE status IN ('queued', 'failed', 'sending')")
    suspend fun pendingCount(): Int
}
