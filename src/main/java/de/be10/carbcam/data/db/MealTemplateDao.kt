/*
 * Stores named meal templates: insert returns the row id, which getById and deleteById then take
 * to find or remove that one template.
 */
package de.be10.carbcam.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MealTemplateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(template: MealTemplateEntity): Long

    /**
     * Newest template first, by createdAtMs.
     */
    @Query("SELECT * FROM meal_templates ORDER BY createdAtMs DESC")
    suspend fun getAll(): List<MealTemplateEntity>

    @Query("SELECT * FROM meal_templates WHERE id = :id")
    suspend fun getById(id: Long): MealTemplateEntity?

    @Query("DELETE FROM meal_templates WHERE id = :id")
    suspend fun deleteById(id: Long)
}
