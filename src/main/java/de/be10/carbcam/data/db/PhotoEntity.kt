/*
 * Room row for one photo slot in the photos table; both lookup columns are indexed so PhotoDao's
 * queries and deletes by entry_id or ts_key avoid full scans.
 */
package de.be10.carbcam.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Ein Foto-Teil (Slot) eines Eintrags.
 *
 * Primär-Identität ist [entryId]; [tsKey] ist ein zusaetzlicher Schluessel (ts_key).
 */
@Entity(
    tableName = "photos",
    indices = [
        Index(value = ["entry_id"]),
        Index(value = ["ts_key"]),
    ],
)
/**
 * The id default of 0 lets Room assign a new key on insert, so REPLACE only overwrites rows that
 * already carry an id.
 */
data class PhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "ts_key") val tsKey: Long,
    @ColumnInfo(name = "entry_id") val entryId: String?         = null,
    @ColumnInfo(name = "slot")     val slot: Int,
    @ColumnInfo(name = "data_url") val dataUrl: String,
    @ColumnInfo(name = "cached_at_ms") val cachedAtMs: Long,
)
