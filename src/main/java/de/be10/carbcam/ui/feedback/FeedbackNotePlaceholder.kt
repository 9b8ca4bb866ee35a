/*
 * Draws a dimmed hint in an empty feedback note field, with different text for meal-based and
 * general feedback, and always renders the field content.
 */
package de.be10.carbcam.ui.feedback

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun feedbackNotePlaceholder(
    noteLocal: kotlin.String, isMealBased: kotlin.Boolean, inner: @Composable () -> kotlin.Unit,
) {
    // The hint shows only while the note is empty, so one typed character hides it.
    if (noteLocal.length == 0) {
        androidx.compose.material3.Text(
            text = if (isMealBased) de.be10.carbcam.util.I18n.feedbackNotePlaceholderMeal
            else de.be10.carbcam.util.I18n.feedbackNotePlaceholderGeneral,
            color = de.be10.carbcam.ui.theme.CarbCamColors.textVeryDim,
            fontSize = 14.sp,
        )
    }
    // Rendered after the hint, whatever the note holds.
    inner()
}
