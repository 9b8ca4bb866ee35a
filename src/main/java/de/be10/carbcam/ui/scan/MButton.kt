/*
 * Maps each MButtonStyle to one theme accent colour and draws a Material3 button with a bold white
 * label on that colour.
 */
package de.be10.carbcam.ui.scan

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors

/** The colour roles of the result screen's buttons. */
enum class MButtonStyle { PRIMARY, SUCCESS, PURPLE }

/** A full-colour button of the result screen, in the colour of its [style]. */
@Composable
fun MButton(text: String, style: MButtonStyle, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The when is an expression, so it must cover every enum value, and adding a style to
    // MButtonStyle will not compile until it gets a colour here.
    val bg = when (style) {
        MButtonStyle.PRIMARY -> CarbCamColors.accentBlue
        MButtonStyle.SUCCESS -> CarbCamColors.accentGreen
        MButtonStyle.PURPLE -> CarbCamColors.accentPurple
    }
    // contentColor is fixed to white, so the label stays white on every accent in both the light
    // and the dark theme.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = Color.White),
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}
