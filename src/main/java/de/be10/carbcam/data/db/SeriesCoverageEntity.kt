package de.be10.carbcam.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Welche Zeitraeume wurden vom Server bereits geladen? (pro NS-URL, je Datenart) */
@Entity(tableName = "series_coverage", primaryKeys = ["ns_url", "kind"])
data class SeriesCoverageEntity(
    @ColumnInfo(name = "ns_url")           val nsUrl: String,
    @ColumnInfo(name = "kind")             val kind: String,
    @ColumnInfo(name = "covered_from_ms")              val coveredFromMs: Long,
    @ColumnInfo(name = "covered_to_ms")                val coveredToMs: Long,
)
