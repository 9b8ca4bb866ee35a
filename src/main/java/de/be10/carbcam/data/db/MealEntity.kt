/*
 * Room row for one cached meal, keyed by nsId alone; a null dirty matches neither dirty = 1 nor
 * dirty = 0 in the DAO queries.
 */
package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meals")
data class MealEntity(
    @PrimaryKey val nsId: String,
    val nsUrl: String,
    val createdAtMs: Long,
    val rawNotes: String,
    val enteredBy: String?,
    val cachedAtMs: Long,
    val dirty: Boolean? = null,
    val localDeletedAt: Long? = null,  // non-null = locally soft-deleted
)
