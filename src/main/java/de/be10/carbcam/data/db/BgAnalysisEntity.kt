package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Gecachter Analyse-Text einer Mahlzeit, an den Timestamp des Meals gebunden. */
@Entity(tableName = "bg_analysis", indices = [Index(value = ["tsKey"], unique = true)])
data class BgAnalysisEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tsKey: Long,                  // Meal-Timestamp (ms) — Cache-Schlüssel
    val text: String,                 // Analyse-Text
    val cachedAtMs: Long
)
