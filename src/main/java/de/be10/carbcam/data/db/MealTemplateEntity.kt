/*
 * Room row for a named meal template; id 0 on a new row lets Room generate the key.
 */
package de.be10.carbcam.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meal_templates")
data class MealTemplateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val foodsJson: String,
    val totalCarbsG: Int,
    val createdAtMs: Long,
)
