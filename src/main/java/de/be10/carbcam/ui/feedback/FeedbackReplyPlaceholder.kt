/*
 * Shows a dimmed hint while no reply text is typed and always renders the reply field content.
 */
package de.be10.carbcam.ui.feedback

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun feedbackReplyPlaceholder(replyText: kotlin.String, inner: @Composable () -> kotlin.Unit) {
    // Uses the same colour and 14 sp size as the note hint.
    if (replyText.length == 0) {
        androidx.compose.material3.Text(
            text = de.be10.carbcam.util.I18n.feedbackReplyPlaceholder,
            color = de.be10.carbcam.ui.theme.CarbCamColors.textVeryDim,
            fontSize = 14.sp,
        )
    }
    inner()
}
