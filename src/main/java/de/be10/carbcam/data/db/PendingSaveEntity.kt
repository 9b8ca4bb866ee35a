package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. queuedAtMs defaults to when this object is built,
 * not when it is stored.
 */
@Entity(tableName = "pending_saves")
data class PendingSaveEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,

    val createdAtMs: Long,
    val notes: String,
    val entryId: String,

    /** Standard: "queued" */
    val status: String = "queued",

    val retryCount: Int = 0,
    val lastError: String? = null,

    /** Zeitpunkt, zu dem der Save in die Warteschlange kam */
    val queuedAtMs: Long = System.currentTimeMillis(),

    /**
     * Dateinamen der persistierten Fotos.
     * null = noch keine Fotos persistiert.
     */
    val photoFileNames: String? = null,
)
