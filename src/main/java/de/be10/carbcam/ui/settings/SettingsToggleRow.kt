/*
 * Lays out one settings line: a column with the title and an optional hint takes all width left
 * over, then a fixed 12 dp gap, then the switch at the right edge, all centred vertically. The row
 * holds no state of its own; the caller owns the checked value and receives each change through
 * onCheckedChange.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.components.CarbCamToggle
import de.be10.carbcam.ui.theme.CarbCamColors

/** Settings row: title and optional hint on the left, a switch on the right. */
@Composable
internal fun SettingsToggleRow(
    title: String,
    hint: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the text column take the remaining width, so a long title or hint wraps
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = CarbCamColors.textPrimary, fontSize = 15.sp)
            // A null, empty or whitespace-only hint draws nothing, so the row keeps only the
            // title's height.
            if (!hint.isNullOrBlank()) {
                Text(hint, color = CarbCamColors.textDim, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        CarbCamToggle(checked, onCheckedChange)
    }
}
