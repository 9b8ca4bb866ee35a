package de.be10.carbcam.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.components.CompactNumberField
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.FeedbackViewModel

/**
 * One food's correction card with its name, confidence, ok/error toggle, portion and carbs
 * fields, and a correction text field while the item is marked as wrong.
 */
@Composable
private fun FoodCorrectionRow(
    food: FeedbackViewModel.FbFoodEdit,
    onOkToggle: () -> Unit,
    onCorrection: (String) -> Unit,
    onPortionChange: (Int) -> Unit,
    onCarbsChange: (Int) -> Unit,
) {
    // Local copy of the correction text, reset whenever the food's correction changes
    var corrLocal by remember(food.correction) { mutableStateOf(food.correction) }

    Column(
        modifier = Modifier.fillMaxWidth().background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp)).padding(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the name column take the leftover width, which keeps the toggle
            // against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(food.name, color = CarbCamColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // With no confidence value the name stands alone and no second line is drawn.
                food.confidence?.let { Text(it, color = CarbCamColors.textMuted, fontSize = 11.sp) }
            }
            // ok/error toggle
            val okColor = if (food.ok) CarbCamColors.accentGreen else CarbCamColors.accentRed
            // The toggle has no ripple (indication = null), so the colour and label switch are its
            // only visible response to a tap.
            Box(modifier = Modifier.background(
                if (food.ok) Color(0x1500E5A0) else Color(0x15F87171), RoundedCornerShape(20.dp)
            ).border(1.dp, okColor.copy(alpha = .5f), RoundedCornerShape(20.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onOkToggle)
                .padding(horizontal = 12.dp, vertical = 4.dp)) {
                Text(if (food.ok) I18n.feedbackItemOk else I18n.feedbackItemError, color = okColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(6.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Portion and carbs are edited through separate callbacks; the "=" between them is
            // only a visual separator.
            CompactNumberField(value = food.portionG, onValueChange = onPortionChange, unit = "g", width = 50)
            Text("=", color = CarbCamColors.textMuted, fontSize = 13.sp)
            CompactNumberField(value = food.carbsG, onValueChange = onCarbsChange, unit = "g KH", width = 50)
        }

        if (!food.ok) {
            Spacer(Modifier.height(6.dp))
            // Shown only while the item is marked wrong. The local text is updated before
            // onCorrection so each keystroke appears at once; a changed food.correction re-keys
            // the remembered state and replaces it. The placeholder is drawn under the field only
            // while the text is empty.
            BasicTextField(
                value = corrLocal,
                onValueChange = {
                    corrLocal = it
                    onCorrection(it)
                },
                modifier = Modifier.fillMaxWidth()
                    .background(CarbCamColors.background, RoundedCornerShape(8.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .padding(10.dp),
                textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 13.sp),
                cursorBrush = SolidColor(CarbCamColors.accentBright),
                decorationBox = { inner ->
                    if (corrLocal.isEmpty()) Text(SharedI18n.correctionPlaceholder, color = CarbCamColors.textVeryDim, fontSize = 13.sp)
                    inner()
                },
            )
        }
    }
    // This spacer sits outside the card's Column, so it adds the gap below each card in the
    // caller's layout rather than inside the card.
    Spacer(Modifier.height(6.dp))
}
