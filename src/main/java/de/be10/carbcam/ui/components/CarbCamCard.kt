/*
 * A full-width Material surface card whose optional title and caller content are stacked in a
 * padded column, with the colours and sizes taken from the app theme and CCTokens.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.theme.CCTokens
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * Surface card with 1dp border, [CCTokens.RadiusCard] corners and [CCTokens.CardPad] padding.
 * The optional title sits above the content column.
 */
@Composable
fun CarbCamCard(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The width is fixed to fill the parent and the card takes no modifier, so callers size or
    // space it by wrapping it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CCTokens.RadiusCard.dp),
        color = CarbCamColors.surface,
        contentColor = CarbCamColors.textPrimary,
        border = BorderStroke(1.dp, CarbCamColors.border),
    ) {
        Column(Modifier.padding(CCTokens.CardPad.dp)) {
            // Without a title there is no spacer, so the content starts right at the padding.
            if (title != null) {
                Text(title, color = CarbCamColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
            }
            // The content runs in ColumnScope, so callers can use weight and alignment of the
            // inner column.
            content()
        }
    }
}
