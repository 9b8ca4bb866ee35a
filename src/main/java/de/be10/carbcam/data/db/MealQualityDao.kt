/*
 * Reads every meal_quality row and writes one entry, where REPLACE on the unique tsKey index
 * overwrites the existing entry for that key.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MealQualityDao {
    @Query("SELECT * FROM meal_quality")
    suspend fun getAll(): List<MealQualityEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: MealQualityEntity)
}
