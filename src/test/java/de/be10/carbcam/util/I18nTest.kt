/*
 * Checks that changing I18n.lang swaps both fixed and formatted texts and that langObserved
 * follows the change. It also checks that "fr" keeps the English texts. reset puts the language
 * back to "de", because I18n holds its language across tests.
 */
package de.be10.carbcam.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class I18nTest {

    @After
    fun reset() {
        I18n.lang = "de"
    }

    @Test
    fun switchingTheLanguageSwitchesTheTexts() {
        I18n.lang = "de"
        val german = listOf(I18n.cancel, I18n.save, I18n.nsPendingAttemptsOf(2, 5))
        I18n.lang = "en"
        val english = listOf(I18n.cancel, I18n.save, I18n.nsPendingAttemptsOf(2, 5))
        german.zip(english).forEach { (de, en) -> assertNotEquals(de, en) }
        assertEquals("en", I18n.langObserved)
        I18n.lang = "fr"
        assertEquals(english, listOf(I18n.cancel, I18n.save, I18n.nsPendingAttemptsOf(2, 5)))
    }
}
