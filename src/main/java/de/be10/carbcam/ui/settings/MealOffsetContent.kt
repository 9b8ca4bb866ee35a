/*
 * Builds a meal offset picker: a heading and hint, then one row of six equally wide chips for
 * fixed offset values. The chip whose value equals settings.mealOffsetMin is highlighted. Tapping
 * a chip passes its value to the view model's setter.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.SettingsViewModel

@Composable
internal fun ColumnScope.MealOffsetContent(settings: CarbCamSettings, model: SettingsViewModel) {
    Text(I18n.mealOffsetLabel, color = CarbCamColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(2.dp))
    Text(I18n.mealOffsetHint, color = CarbCamColors.textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Zero shows the localized off label. A stored offset that is not in this list, such as
        // 25, leaves every chip unhighlighted.
        val values = listOf(0, 5, 10, 15, 20, 30)
        // Each click lambda is keyed on model and min, so each chip captures its own value. The
        // interaction source is remembered by call position, which stays stable because the list
        // is fixed. Setting indication to null removes the press ripple.
        values.forEach { min ->
            val selected = settings.mealOffsetMin == min
            // Background and clickable come before padding, so the coloured shape and the tap area
            // both include the vertical padding. The weight gives each chip an equal share of the
            // row.
            Text(
                text = if (min == 0) I18n.mealOffsetOff else min.toString(),
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (selected) CarbCamColors.accentBright else CarbCamColors.surfaceDim,
                        RoundedCornerShape(8.dp)
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(model, min) { { model.setMealOffsetMin(min) } }
                    )
                    .padding(vertical = 8.dp),
                color = if (selected) CarbCamColors.background else CarbCamColors.textSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
