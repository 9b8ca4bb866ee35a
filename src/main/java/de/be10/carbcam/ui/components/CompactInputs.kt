/*
 * Two small shared building blocks: a compact number field that turns whatever is typed into an
 * Int, and a full-width clickable row for long-press menus.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.ui.theme.CarbCamColors

/** A small number field with its unit behind it; an emptied field counts as 0. */
@Composable
fun CompactNumberField(value: Int, onValueChange: (Int) -> Unit, unit: String, width: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // The field always shows value.toString(), so it shows what the caller stores, not raw
        // text. Input keeps only digits, at most four, so the result is at most 9999. Examples:
        // "12a5" gives 125, "12345" gives 1234, "007" gives 7, and an empty field gives 0, which
        // then shows as "0".
        BasicTextField(
            value = value.toString(),
            onValueChange = { t -> onValueChange(t.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) },
            modifier = Modifier.width(width.dp).background(CarbCamColors.surfaceDim, RoundedCornerShape(6.dp)).padding(4.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 13.sp),
            cursorBrush = SolidColor(CarbCamColors.accentBright),
        )
        // The unit text sits 3dp after the field, as set by spacedBy.
        Text(unit, color = CarbCamColors.textMuted, fontSize = 11.sp)
    }
}

/** One entry of a long-press menu: icon and label in [color]. */
@Composable
fun ContextMenuItem(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // Padding comes after clickable, so the tap area and ripple cover the whole padded row.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description, as the label next to it carries the meaning.
        Icon(icon, null, tint = color)
        Text(label, color = color, fontSize = 15.sp)
    }
}
