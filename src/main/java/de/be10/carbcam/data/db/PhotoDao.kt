package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Lokaler Foto-Cache. Fotos werden per id/entryId/ts abgelegt.
 */
@Dao
interface PhotoDao {

    /** Fototeile einfuegen (idempotent upsert). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(photos: List<PhotoEntity>)

    /**
     * Rows with a null entry_id never match here. Parts come back in slot order.
     */
    @Query("SELECT * FROM photos WHERE entry_id = :entryId ORDER BY slot")
    suspend fun forEntryId(entryId: String): List<PhotoEntity>

    /** Lookup ueber den ts-Key. */
    @Query("SELECT * FROM photos WHERE ts_key = :tsKey ORDER BY slot")
    suspend fun forTs(tsKey: Long): List<PhotoEntity>

    /**
     * Sucht Eintraege deren entryId zwischen fromMs und toMs liegt
     * (entryId ist ein ms-Timestamp als Text).
     */
    @Query("SELECT * FROM photos WHERE entry_id IS NOT NULL AND CAST(entry_id AS INTEGER) BETWEEN :fromMs AND :toMs ORDER BY entry_id")
    suspend fun fuzzy(fromMs: Long, toMs: Long): List<PhotoEntity>

    /** Alle Fototeile fuer ein Backup. */
    @Query("SELECT * FROM photos ORDER BY entry_id ASC")
    suspend fun allForBackup(): List<PhotoEntity>

    @Query("SELECT COUNT(*) FROM photos")
    suspend fun count(): Int

    /**
     * Removes every slot row of the entry. Only id is unique, so storing the same entry and slot
     * again adds rows rather than replacing them.
     */
    @Query("DELETE FROM photos WHERE entry_id = :entryId")
    suspend fun deleteForEntryId(entryId: String)

    /**
     * Matches by ts_key alone, so it also reaches rows whose entry_id is null.
     */
    @Query("DELETE FROM photos WHERE ts_key = :tsKey")
    suspend fun deleteForTs(tsKey: Long)

    /**
     * Löscht Fototeile deren Eintrag älter als olderThanMs ist (nach entryId).
     * Gibt die Anzahl gelöschter Zeilen zurück.
     */
    @Query("DELETE FROM photos WHERE entry_id IS NOT NULL AND CAST(entry_id AS INTEGER) < :olderThanMs")
    suspend fun purgeOlderThanWithCount(olderThanMs: Long): Int

    /**
     * Löscht alle Fototeile bis auf die keep neuesten (nach cachedAtMs).
     * Gibt die Anzahl gelöschter Zeilen zurück.
     */
    @Query("DELETE FROM photos WHERE id NOT IN (SELECT id FROM photos ORDER BY cached_at_ms DESC LIMIT :keep)")
    suspend fun keepOnlyNewest(keep: Int): Int

    @Query("DELETE FROM photos")
    suspend fun deleteAll()
}
