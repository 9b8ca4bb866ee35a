/*
 * Checks that the full food-analysis prompt built in English for one image contains neither of two
 * German instruction phrases.
 */
package de.be10.carbcam.shared.util

import org.junit.Assert.assertFalse
import org.junit.Test

class FoodAnalysisPromptTest {

    @Test
    fun anEnglishPromptAsksForNoGermanText() {
        val prompt = FoodAnalysisPrompt.buildFull(imageCount = 1, lang = "en")
        assertFalse(prompt.contains("auf Deutsch") || prompt.contains("deutschen Hinweis"))
    }
}
