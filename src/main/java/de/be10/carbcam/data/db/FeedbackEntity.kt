package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Locally stored feedback entry.
 */
@Entity(
    tableName = "feedback_history",
    indices = [Index(value = ["serverId"], unique = true)],
)
/**
 * SQLite lets a unique index hold many NULLs, so any number of entries without a serverId can
 * coexist.
 */
data class FeedbackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: Long?,
    val sentAtMs: Long,
    val mealTimeMs: Long?,
    val aiCarbs: Int,
    val userCarbs: Int?,
    val foodsCount: Int,
    val notePreview: String,
    val foodsJson: String,
    val note: String,
    val debugLogJson: String,
    val status: String = "pending",
    val statusComment: String? = null,
    val statusUpdatedAtMs: Long? = null,
    val acknowledged: Boolean = true,
    /** JSON-serialized replies. */
    val repliesJson: String? = null,
)
