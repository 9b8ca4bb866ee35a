/*
 * Room DAO that caches glucose rows and correlation timestamps per server URL, plus one coverage
 * row per URL and kind recording the loaded time range. Every query is scoped by the URL parameter
 * u. Range reads include both ends, deleteFrom queries drop a tail from a given time onward, and
 * prune queries drop rows before a cutoff.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Client-lokaler Cache fuer Sensor-Verlaufsdaten (Glukose-Werte + Korrelationen).
 *
 * [SeriesCoverageEntity] fuehrt Buch, welche Zeitraeume bereits geladen sind.
 */
@Dao
interface SeriesCacheDao {

    // ── Bucket-Coverage (welche Zeitraeume sind geladen?) ────────────────

    @Query("SELECT * FROM series_coverage WHERE ns_url = :u AND kind = :kind")
    suspend fun coverage(u: String, kind: String): SeriesCoverageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setCoverage(row: SeriesCoverageEntity)

    // ── Bg-Zeitreihe ─────────────────────────────────────────────────────

    @Query("""
        SELECT * FROM bg_series
        WHERE ns_url = :u AND ts >= :fromMs AND ts <= :toMs
        ORDER BY ts
    """)
    /**
     * Both bounds are inclusive: fromMs=1000, toMs=2000 returns rows at ts 1000 and 2000,
     * ascending.
     */
    suspend fun bgInRange(u: String, fromMs: Long, toMs: Long): List<BgSeriesEntity>

    /**
     * A row whose primary key already exists is overwritten instead of failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBg(rows: List<BgSeriesEntity>)

    /**
     * No upper bound, so everything at or after fromMs for this URL is removed.
     */
    @Query("DELETE FROM bg_series WHERE ns_url = :u AND ts >= :fromMs")
    suspend fun deleteBgFrom(u: String, fromMs: Long)

    /**
     * Strictly less than, so a row exactly at cutoff survives.
     */
    @Query("DELETE FROM bg_series WHERE ns_url = :u AND ts < :cutoff")
    suspend fun pruneBg(u: String, cutoff: Long)

    // ── Korrelationen (nur Zeitstempel) ──────────────────────────────────

    @Query("""
        SELECT ts FROM correlation_series
        WHERE ns_url = :u AND ts >= :fromMs AND ts <= :toMs
        ORDER BY ts
    """)
    /**
     * Only timestamps are returned, not whole rows.
     */
    suspend fun corrInRange(u: String, fromMs: Long, toMs: Long): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCorr(rows: List<CorrSeriesEntity>)

    /**
     * Same open-ended tail delete as deleteBgFrom, on correlations.
     */
    @Query("DELETE FROM correlation_series WHERE ns_url = :u AND ts >= :fromMs")
    suspend fun deleteCorrFrom(u: String, fromMs: Long)

    /**
     * A row exactly at cutoff is kept.
     */
    @Query("DELETE FROM correlation_series WHERE ns_url = :u AND ts < :cutoff")
    suspend fun pruneCorr(u: String, cutoff: Long)
}
