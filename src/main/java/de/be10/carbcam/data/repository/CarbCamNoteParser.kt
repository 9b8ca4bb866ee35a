/*
 * Turns a stored meal entity into the app's meal model. The entity's raw notes go through the
 * shared note parser, and the parsed fields are copied alongside the entity's own id, timestamp
 * and notes.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.Confidence
import de.be10.carbcam.shared.api.FoodItem
import de.be10.carbcam.shared.util.SharedMealNoteParser

/**
 * CarbCam's parsed view on a `MealEntity.rawNotes` string — built on top of the
 * shared [SharedMealNoteParser].
 *
 * `FoodItem.confidence` is a dummy, uniform across all parsed rows.
 */
object CarbCamNoteParser {

    /**
     * Each call parses the notes again. nsId, createdAtMs and rawNotes come straight from the
     * entity, and every other field comes from the parse result.
     */
    fun parse(entity: MealEntity): CarbCamMeal {
        val parsed = SharedMealNoteParser.parse(entity.rawNotes)
        // Parsed foods map one-to-one in their original order, keeping name, portion, carbs and
        // category.
        return CarbCamMeal(
            nsId = entity.nsId,
            createdAtMs = entity.createdAtMs,
            rawNotes = entity.rawNotes,
            foods = parsed.foods.map { f ->
                FoodItem(
                    name = f.name,
                    portionG = f.portionG,
                    carbsG = f.carbsG,
                    confidence = Confidence.MEDIUM,
                    category = f.category,
                )
            },
            aiCarbs = parsed.aiCarbs,
            userCarbs = parsed.userCarbs,
            gi = parsed.gi,
            kcal = parsed.kcal,
            fpeCarbsG = parsed.fpeCarbsG,
            fpeDelayMin = parsed.fpeDelayMin,
            fpeCarbsGAi = parsed.fpeCarbsGAi,
            totalFatG = parsed.totalFatG,
            totalProteinG = parsed.totalProteinG,
            photoFilenames = parsed.photoFilenames,
            entryId = parsed.entryId,
            latitude = parsed.latitude,
            longitude = parsed.longitude,
            locationName = parsed.locationName,
            userNote = parsed.userNote,
            groupId = parsed.groupId,
        )
    }
}
