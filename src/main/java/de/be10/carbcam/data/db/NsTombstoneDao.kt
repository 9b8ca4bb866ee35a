/*
 * Records tombstones per nsUrl and lists their nsIds; REPLACE makes re-inserting the same pair
 * overwrite its deletedAtMs.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NsTombstoneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(t: NsTombstoneEntity)

    @Query("SELECT nsId FROM ns_tombstones WHERE nsUrl = :nsUrl")
    suspend fun nsIdsForUrl(nsUrl: String): List<String>
}
