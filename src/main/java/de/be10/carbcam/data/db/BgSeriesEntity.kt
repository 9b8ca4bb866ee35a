/*
 * Stores one sgv value per nsUrl and dateMs pair.
 */
package de.be10.carbcam.data.db

import androidx.room.Entity

@Entity(tableName = "bg_series", primaryKeys = ["nsUrl", "dateMs"])
data class BgSeriesEntity(
    val nsUrl: String,
    val dateMs: Long,
    val sgv: Double
)
