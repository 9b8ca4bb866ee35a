package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Detaildialog zu einem noch ausstehenden NS-Upload einer Mahlzeit: letzter Fehler,
 * HTTP-Status, Anzahl der Versuche und Zeitpunkt des letzten Versuchs.
 */
@Composable
fun NsPendingDetailDialog(
    meal: CarbCamMeal,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onClose. The dialog holds no state of its
    // own, so the caller decides whether it stays visible.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = true),
    ) {
        // A single outer card whose 16 dp spacing separates the header, the details box, the
        // explanation text and the button row.
        Column(
            modifier = Modifier
                .background(CarbCamColors.background, RoundedCornerShape(12.dp))
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Warning, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = CarbCamColors.accentRed
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = I18n.nsPendingTitle,
                    color = CarbCamColors.textPrimary,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            }

            // Only the reason row is always shown. The other three rows appear only when their
            // field on meal is non-null, so this box holds between one and four rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null nsLastError falls back to the generic unknown-error text, so the reason
                // row never shows an empty value.
                infoRow(I18n.nsPendingReason, meal.nsLastError ?: I18n.nsPendingUnknownError)
                meal.nsHttpStatus?.let {
                    infoRow(I18n.nsPendingHttpStatus, it.toString())
                }
                meal.nsRetryCount?.let {
                    infoRow(I18n.nsPendingAttempts, I18n.nsPendingAttemptsOf(it, 5))
                }
                // The age is read from the device clock during composition, and nothing observable
                // changes with time, so the shown age is not refreshed while the dialog stays
                // open. For example, now minus nsLastTryMs = 65 400 ms gives 65 s, because integer
                // division drops the fraction. A timestamp ahead of the device clock yields 0.
                meal.nsLastTryMs?.let {
                    // Alter des letzten Versuchs in Sekunden, nie negativ
                    val age = ((System.currentTimeMillis() - it) / 1000).coerceAtLeast(0)
                    infoRow(I18n.nsPendingLastTry, I18n.relativeTimeAgo(age))
                }
            }

            Text(
                text = I18n.nsPendingExplain,
                color = CarbCamColors.textSecondary,
                fontSize = 12.sp,
            )

            // Both buttons take weight 1f, so they split the remaining row width equally after the
            // 12 dp gap.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onDelete, modifier = Modifier.weight(1f)) { }
                Button(onClick = onRetry, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = CarbCamColors.accentBright)) { }
            }
        }
    }
}

/**
 * Every detail row uses this layout, so all values line up in one column next to their labels.
 */
@Composable
private fun infoRow(label: String, value: String) {
    // Top alignment keeps the label beside the first line when a long value, such as an error
    // message, wraps over several lines.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 110 dp label width makes every value start at the same horizontal position,
        // whatever the label length.
        Text(
            text = label,
            modifier = Modifier.width(110.dp),
            color = CarbCamColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The value takes all width left after the label, so long text wraps within its own column
        // instead of pushing the label aside.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = CarbCamColors.textPrimary,
            fontSize = 12.sp,
        )
    }
}
