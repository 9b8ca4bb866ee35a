package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Gecachte Meal-Analyse, JSON-serialisiert, an den Timestamp des Meals gebunden. */
@Entity(tableName = "analysis_cache", indices = [Index(value = ["tsKey"], unique = true)])
data class AnalysisCacheEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tsKey: Long,              // Meal-Timestamp (ms) — Cache-Schlüssel
    val json: String,             // Analyse als JSON
    val cachedAtMs: Long
)
