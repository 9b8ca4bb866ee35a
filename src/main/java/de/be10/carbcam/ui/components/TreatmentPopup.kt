/*
 * Shows a read-only detail dialog for a tapped insulin or carb marker on the history screen.
 * TreatmentPopup turns the tap into a TreatmentPopupData through toPopupData, then draws its title
 * and one label/value row per pair. Clock times are the meal time plus the marker's relative
 * minutes, formatted as HH:mm. Both a tap outside the dialog and the close button call onDismiss.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Simpler Detail-Dialog für eine tapp-bare Insulin-/KH-Marke auf dem Verlauf-Screen.
 * Zeigt Basis-Daten (Menge, Zeit, Typ); keine medizinische Empfehlung, kein Edit.
 */
@Composable
fun TreatmentPopup(
    tap: TreatmentTap,
    mealTimeMs: Long,
    onDismiss: () -> Unit,
) {
    // Rebuilt from tap and mealTimeMs on each recomposition, so the dialog keeps no state of its
    // own.
    val popupData = tap.toPopupData(mealTimeMs)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            ThemedDialogSystemBars()
            Text(
                text = popupData.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                color = popupData.color,
            )
        },
        text = {
            Column {
                // The order of the list decides the order of the rows; each pair is label, then
                // value.
                for ((labelText, valueText) in popupData.lines) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The fixed 90dp label width lines the values up in one column across all
                        // rows.
                        Text(
                            text = "$labelText:",
                            color = CarbCamColors.textMuted,
                            fontSize = 13.sp,
                            modifier = Modifier.width(90.dp),
                        )
                        Text(
                            text = valueText,
                            color = CarbCamColors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // This gap follows every row, the last one included.
                    Spacer(Modifier.height(2.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(I18n.close, color = CarbCamColors.accentBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = CarbCamColors.surface,
        titleContentColor = CarbCamColors.textPrimary,
        textContentColor = CarbCamColors.textSecondary,
    )
}

/**
 * Plain carrier between toPopupData and the composable: lines holds label/value pairs, and color
 * is used only for the title text.
 */
private data class TreatmentPopupData(
    val title: String,
    val color: Color,
    val lines: List<Pair<String, String>>,
)

/**
 * As a when expression it must cover every TreatmentTap subtype. Marker times are relative
 * minutes: relMin -15 gives mealTimeMs - 900000 ms, 15 minutes before the meal.
 */
private fun TreatmentTap.toPopupData(mealTimeMs: Long): TreatmentPopupData {
    val i18n = I18n
    return when (this) {
        is TreatmentTap.Bolus -> {
            // The SMB flag chooses the title, the colour and the type text together.
            val isSmb = marker.isSmb
            val title = if (isSmb) i18n.treatmentSmbBolusTitle else i18n.treatmentBolusTitle
            val color = if (isSmb) CarbCamColors.accentBlue else CarbCamColors.chartBolus
            // String.format uses the device's default locale, so 1.5 units shows as "1.50" or
            // "1,50" followed by the insulin unit.
            TreatmentPopupData(
                title = title,
                color = color,
                lines = listOf(
                    i18n.treatmentInsulin to
                        "%.2f%s".format(marker.units, SharedI18n.insulinUnit),
                    i18n.treatmentTime to clockLabel(mealTimeMs + marker.relMin.toLong() * 60_000L),
                    i18n.relativeLabel to relMinLabel(marker.relMin),
                    i18n.treatmentType to (if (isSmb) i18n.treatmentSmbAutomatic else i18n.treatmentManual),
                ),
            )
        }
        is TreatmentTap.Carb -> TreatmentPopupData(
            title = i18n.carbEntryLabel,
            color = CarbCamColors.accentOrange,
            lines = listOf(
                i18n.treatmentAmount to "${marker.grams.roundToInt()}g",
                i18n.treatmentTime to clockLabel(mealTimeMs + marker.relMin.toLong() * 60_000L),
                i18n.relativeLabel to relMinLabel(marker.relMin),
            ),
        )
        is TreatmentTap.Tbr -> TreatmentPopupData(
            title = i18n.treatmentTempBasalRate,
            color = CarbCamColors.accentPurple,
            lines = listOf(
                i18n.treatmentRate to "%.2f%s/h".format(marker.absoluteUnitsPerHour, SharedI18n.insulinUnit),
                i18n.treatmentStart to clockLabel(mealTimeMs + marker.startRelMin.toLong() * 60_000L),
                i18n.treatmentEnd to clockLabel(mealTimeMs + marker.endRelMin.toLong() * 60_000L),
                i18n.treatmentDuration to "${(marker.endRelMin - marker.startRelMin).toInt()}min",
            ),
        )
    }
}

/**
 * Uses the device's default time zone. A new formatter is made on every call.
 */
private fun clockLabel(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(ms))

/**
 * toInt truncates toward zero, so -2.7 minutes becomes -2.
 */
private fun relMinLabel(rel: Float): String = I18n.treatmentTimeLabel(rel.toInt())
