/*
 * Two full-width button styles, filled primary and outlined secondary, built on the same rounded
 * shape, token padding and a leading slot from ButtonLead, so they look alike apart from colour,
 * border and text weight. Each passes enabled && !loading to the Material button, so a loading
 * button does not take taps and uses its disabled colours. ButtonLead puts a spinner or an icon
 * before the label, then an 8dp gap.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.theme.CCTokens
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * Full-width filled button in the brand colour. While [loading] it shows a small spinner in
 * front of the text and ignores taps.
 */
@Composable
fun CarbCamPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // While loading, the button counts as disabled, so it shows the 40% brand blue container and
    // the 70% white text, not the full colours.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(CCTokens.RadiusButton.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = CCTokens.ButtonPadV.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CarbCamColors.brandBlue,
            contentColor = Color.White,
            disabledContainerColor = CarbCamColors.brandBlue.copy(alpha = 0.4f),
            disabledContentColor = Color.White.copy(alpha = 0.7f),
        ),
    ) {
        // The spinner gets plain white here, not the faded disabled colour, so it stays at full
        // strength on the faded button.
        ButtonLead(loading = loading, icon = icon, color = Color.White)
        // Button content is laid out in a row, so the lead and the text sit side by side.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/**
 * Full-width outlined button on the dim surface, for the less important action next to or
 * below a [CarbCamPrimaryButton].
 */
@Composable
fun CarbCamSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // The container stays surfaceDim when disabled, so only the text colour (textDim) and the
    // border-framed look show a disabled or loading state.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(CCTokens.RadiusButton.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = CCTokens.ButtonPadV.dp),
        border = BorderStroke(1.dp, CarbCamColors.border),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CarbCamColors.surfaceDim,
            contentColor = CarbCamColors.textPrimary,
            disabledContainerColor = CarbCamColors.surfaceDim,
            disabledContentColor = CarbCamColors.textDim,
        ),
    ) {
        // The spinner takes textPrimary, matching this button's normal text colour.
        ButtonLead(loading = loading, icon = icon, color = CarbCamColors.textPrimary)
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/** Spinner while loading, else the optional icon; each followed by an 8dp gap. */
@Composable
private fun ButtonLead(loading: Boolean, icon: ImageVector?, color: Color) {
    // Loading wins over the icon: with both set, only the spinner shows. The spinner is 16dp and
    // the icon 18dp, so the label moves by 2dp when loading switches.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        // No tint is passed, so the icon takes the button's current content colour, including the
        // disabled one.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
}
