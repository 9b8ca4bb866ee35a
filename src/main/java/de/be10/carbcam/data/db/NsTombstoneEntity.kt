/*
 * Tombstone row keyed by the nsUrl and nsId pair, so each pair is stored once.
 */
package de.be10.carbcam.data.db

import androidx.room.Entity

@Entity(tableName = "ns_tombstones", primaryKeys = ["nsUrl", "nsId"])
data class NsTombstoneEntity(
    val nsUrl: String,
    val nsId: String,
    val deletedAtMs: Long,
)
