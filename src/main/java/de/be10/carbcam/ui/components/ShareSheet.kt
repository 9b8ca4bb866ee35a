/*
 * Shows a share sheet for gram values of carbohydrate, fat and protein, and provides the tappable
 * row used to draw each share option. ShareSheet opens a Material 3 modal bottom sheet and hands
 * all its inputs, both callbacks and a remembered nullable target state to ShareSheetContent,
 * which fills the sheet. ShareRow draws one option as a rounded, bordered row with an icon, a bold
 * label and a muted detail line.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.repository.BroadcastRepository
import de.be10.carbcam.ui.theme.CarbCamColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(
    broadcastRepository: BroadcastRepository,
    carbsG: Int,
    fatG: Int? = null,
    proteinG: Int? = null,
    fpeG: Int? = null,
    carbWarnLimit: Int = 0,
    onDismiss: () -> Unit,
    onSent: (String) -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    // Starts as null and is remembered at this level, so its value lasts across recompositions of
    // ShareSheet while the sheet content reads and writes it.
    val pendingWarnTarget = remember { mutableStateOf<BroadcastRepository.Target?>(null) }

    // Swiping the sheet away or tapping outside it calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CarbCamColors.surface,
        contentColor = CarbCamColors.textPrimary,
    ) {
        ShareSheetContent(
            carbsG = carbsG,
            fatG = fatG,
            proteinG = proteinG,
            fpeG = fpeG,
            broadcastRepository = broadcastRepository,
            carbWarnLimit = carbWarnLimit,
            onSent = onSent,
            onDismiss = onDismiss,
            pendingWarnTarget = pendingWarnTarget,
        )
    }
}

@Composable
internal fun ShareRow(
    icon: String?,
    iconVector: ImageVector? = null,
    label: String,
    detail: String,
    color: Color,
    onClick: () -> Unit,
) {
    // Remembered so the clickable keeps the same interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null, a tap on the row shows no ripple or other press feedback.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(12.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // A text icon takes precedence over iconVector. If both are null, only the spacer is
        // drawn, so the label starts 12 dp from the row's inner edge.
        if (icon != null) {
            Text(icon, fontSize = 22.sp)
        } else if (iconVector != null) {
            // The color parameter is used only here, so it has no effect on text icons.
            Icon(iconVector, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(label, color = CarbCamColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = CarbCamColors.textMuted, fontSize = 10.sp)
        }
    }
}
