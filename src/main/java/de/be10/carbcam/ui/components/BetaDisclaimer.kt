/*
 * Shows a beta warning as a full-screen layer that blocks the screen beneath, with a centered card
 * holding an icon, localized title and body text, and an accept button. The composable keeps no
 * state of its own, so the caller decides when to stop showing it, usually after the onAccept
 * callback runs.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Full-screen beta disclaimer overlay. Tapping anywhere outside the card is swallowed.
 */
@Composable
fun BetaDisclaimer(onAccept: () -> Unit) {
    // The outer layer's click handler sets indication to null, so tapping the backdrop shows no
    // ripple.
    Box(
        Modifier.fillMaxSize().background(CarbCamColors.background)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}, // swallow taps
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The 20dp padding comes before background and border, so it
        // acts as an outer margin. The 28dp padding comes after verticalScroll, so it pads the
        // scrolled content. A 400dp-wide card thus draws 360dp and leaves at most 304dp for text.
        // Above the 700dp cap, the body scrolls.
        Column(
            Modifier.widthIn(max = 400.dp).heightIn(max = 700.dp).padding(20.dp)
                .background(CarbCamColors.surface, RoundedCornerShape(20.dp))
                .border(2.dp, CarbCamColors.accentAmber, RoundedCornerShape(20.dp))
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("⚠", color = CarbCamColors.accentAmber, fontSize = 36.sp)
            Spacer(Modifier.height(8.dp))
            // Title, body and button texts come from I18n, so their length varies by language,
            // which is why the card scrolls.
            Text(I18n.betaTitle, color = CarbCamColors.accentAmber, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            Text(I18n.betaBody, color = CarbCamColors.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(20.dp))
            // The button fills the card's inner width. It shows no ripple when tapped and calls
            // onAccept directly, with no confirmation step.
            Box(
                Modifier.fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(listOf(CarbCamColors.accentAmber, Color(0xFFF59E0B))),
                        RoundedCornerShape(12.dp)
                    )
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onAccept)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label uses the screen background color so it contrasts with the amber
                // gradient.
                Text(I18n.betaAccept, color = CarbCamColors.background, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
