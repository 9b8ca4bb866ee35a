/*
 * Shows a small amber spinner beside the I18n.analyzing text while analyzing is true, and
 * otherwise the I18n.correctBtn text.
 */
package de.be10.carbcam.ui.scan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * The flag is a private val fixed at construction, so showing a different state needs a new
 * instance.
 */
class AnalyzingLabel(private val analyzing: Boolean) {
    /**
     * The invoke operator lets callers write AnalyzingLabel(flag)() in a composable. It emits
     * sibling nodes with no layout of its own, so the caller's layout arranges them.
     */
    @Composable operator fun invoke() {
        if (analyzing) {
            CircularProgressIndicator(
                modifier    = Modifier.size(11.dp),
                color       = CarbCamColors.accentAmber,
                strokeWidth = 1.5.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text(I18n.analyzing, color = CarbCamColors.accentAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                softWrap = false, maxLines = 1)
        } else {
            // Unlike the analyzing text, this text ends in an ellipsis when it overflows its
            // single line.
            Text(I18n.correctBtn, color = CarbCamColors.accentAmber, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
