package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Unique index ensures one quality entry per tsKey (upsert with REPLACE overwrites by tsKey).
@Entity(
    tableName = "meal_quality",
    indices   = [Index("tsKey", unique = true)]
)
/**
 * With id left at 0, Room assigns a new id on every insert.
 */
data class MealQualityEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tsKey: Long,
    val quality: String,
    val cachedAtMs: Long,
)
