/*
 * Checks that a meal note built by SharedMealNoteEncoder parses back through SharedMealNoteParser
 * with every field intact. Characters that would clash with the note's separators come back
 * rewritten: ';' and '|' in names and notes, and spaces in the group id. withUserNote is checked
 * for replacing and removing the free-text note.
 */
package de.be10.carbcam.shared.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedMealNoteTest {

    @Test
    fun noteRoundTripsThroughEncoderAndParser() {
        val note = SharedMealNoteEncoder.buildNote(
            foods = listOf(
                NoteEncoderFoodInput("Pasta", 250, 62, category = "pasta"),
                NoteEncoderFoodInput("Salat", 100, 4),
            ),
            userCarbs = 70,
            kcal = 640,
            fpe = NoteEncoderFpeInput(carbsG = 12, delayMin = 90),
            photos = listOf("a.jpg", "b.jpg"),
            entryId = "e-1",
            location = NoteEncoderLocationInput(48.137, 11.575, "Trattoria; Mitte"),
            userNote = "mit | Parmesan",
            groupId = "g 7",
        )
        val parsed = SharedMealNoteParser.parse(note)
        assertEquals(listOf(SharedParsedFood("Pasta", 250, 62, "pasta"), SharedParsedFood("Salat", 100, 4)), parsed.foods)
        // aiCarbs is the sum of the food carbs, 62 + 4 = 66, and is kept apart from the user's 70.
        assertEquals(66, parsed.aiCarbs)
        assertEquals(70, parsed.userCarbs)
        assertEquals(640, parsed.kcal)
        assertEquals(12, parsed.fpeCarbsG)
        assertEquals(90, parsed.fpeDelayMin)
        assertEquals(listOf("a.jpg", "b.jpg"), parsed.photoFilenames)
        assertEquals("e-1", parsed.entryId)
        assertEquals(48.137, parsed.latitude!!, 1e-6)
        // The semicolon in the place name comes back as a comma.
        assertEquals("Trattoria, Mitte", parsed.locationName)
        // The pipe in the user note comes back as a slash.
        assertEquals("mit / Parmesan", parsed.userNote)
        // The space in "g 7" is dropped, leaving "g7".
        assertEquals("g7", parsed.groupId)
    }

    @Test
    fun pipeInALocationNameKeepsTheNameWhole() {
        val note = SharedMealNoteEncoder.buildNote(
            listOf(NoteEncoderFoodInput("Brot", 50, 24)),
            location = NoteEncoderLocationInput(48.137, 11.575, "Bar | Grill"),
            userNote = "lecker",
        )
        val parsed = SharedMealNoteParser.parse(note)
        // The pipe in the place name becomes a slash, and the user note after it still parses on
        // its own as "lecker".
        assertEquals("Bar / Grill", parsed.locationName)
        assertEquals("lecker", parsed.userNote)
    }

    @Test
    fun userNoteIsReplacedAndRemoved() {
        val note = SharedMealNoteEncoder.buildNote(listOf(NoteEncoderFoodInput("Brot", 50, 24)), userNote = "alt")
        assertEquals("neu", SharedMealNoteParser.parse(SharedMealNoteEncoder.withUserNote(note, "neu")).userNote)
        // A note of only spaces removes the note, so the parser finds none.
        assertNull(SharedMealNoteParser.parse(SharedMealNoteEncoder.withUserNote(note, "  ")).userNote)
    }
}
