/*
 * Renders the blood-glucose quality settings block into the caller's column. It shows an info
 * text, a five-segment colored bar labelled with the current thresholds, and four pickers that
 * edit those thresholds. Thresholds are held as integers in mg/dL and are shown in mmol/L, divided
 * by 18 with one decimal, when the units setting is "mmol". Each picker callback passes all four
 * thresholds to model.setBgQualityThresholds, taking the edited one from the picker and the others
 * from settings. The yellow pickers' ranges are derived from the current green bounds.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Glukose-Qualität — bgQualityInfo, Drei-Zonen-Balken, Grün-/Gelb-Bereich-Picker.
 */
internal class DarstellungBgQualityContent(
    private val settings: CarbCamSettings,
    private val model: SettingsViewModel,
) {
    /**
     * Declared as a ColumnScope extension, so its Text, Spacer and Row children stack directly in
     * the caller's Column without a container of their own.
     */
    @Composable
    fun ColumnScope.invoke() {
    Text(
        SharedI18n.bgQualityInfo,
        color = CarbCamColors.textMuted,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(10.dp))

    // Drei-Zonen-Balken
    val zoneMmol = settings.nsUnits == "mmol"
    // Formats a stored mg/dL threshold for the bar labels: 100 gives "100" in mg/dL mode and 100 /
    // 18.0 = 5.55… gives "5.6" in mmol mode. String.format uses the default locale, so the decimal
    // separator may be a comma.
    val zfmt: (Int) -> String = { v -> if (zoneMmol) "%.1f".format(v / 18.0) else "$v" }
    // Clipping the whole Row rounds only the bar's outer corners. Segment widths come from the
    // fixed weights 1 : 1.1 : 2.6 : 1.1 : 1 (sum 6.8) and are not scaled to the threshold values,
    // so green always takes about 2.6 / 6.8 ≈ 38% of the width.
    Row(
        Modifier
            .fillMaxWidth()
            .height(26.dp)
            .clip(RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.Top
    ) {
        // The screen background color is reused as the label color so the text stands out against
        // the saturated segment fills.
        val zoneTxt = CarbCamColors.background
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(CarbCamColors.accentRed.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            // softWrap = false with maxLines = 1 keeps each label on a single line, so a label
            // that does not fit is cut off instead of growing past the fixed 26dp bar height.
            Text(
                "<${zfmt(settings.bgQualityOkLow)}",
                color = zoneTxt,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            Modifier
                .weight(1.1f)
                .fillMaxHeight()
                .background(CarbCamColors.accentAmber.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center
        ) {
            // The lower yellow zone spans from bgQualityOkLow up to bgQualityGoodLow.
            Text(
                "${zfmt(settings.bgQualityOkLow)}-${zfmt(settings.bgQualityGoodLow)}",
                color = zoneTxt,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            Modifier
                .weight(2.6f)
                .fillMaxHeight()
                .background(CarbCamColors.accentGreen.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center
        ) {
            // The green segment's label adds the range header and uses a larger, heavier font.
            Text(
                "${SharedI18n.bgRangeGoodHeader} ${zfmt(settings.bgQualityGoodLow)}-${zfmt(settings.bgQualityGoodHigh)}",
                color = zoneTxt,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            Modifier
                .weight(1.1f)
                .fillMaxHeight()
                .background(CarbCamColors.accentAmber.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center
        ) {
            // The upper yellow zone spans from bgQualityGoodHigh up to bgQualityOkHigh.
            Text(
                "${zfmt(settings.bgQualityGoodHigh)}-${zfmt(settings.bgQualityOkHigh)}",
                color = zoneTxt,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(CarbCamColors.accentRed.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                ">${zfmt(settings.bgQualityOkHigh)}",
                color = zoneTxt,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
    Spacer(Modifier.height(12.dp))

    // Grün-Bereich
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            SharedI18n.bgRangeGoodHeader,
            color = CarbCamColors.accentGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(4.dp))
        // This repeats the "mmol" check instead of reusing zoneMmol, so both places must be
        // changed together if the unit test changes.
        Text(
            "(${if (settings.nsUnits == "mmol") "mmol/L" else "mg/dL"})",
            color = CarbCamColors.textMuted,
            fontSize = 10.sp
        )
    }
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(SharedI18n.bgFromLabel, color = CarbCamColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        // The setter's argument order is goodHigh, okHigh, goodLow, okLow. This picker puts the
        // new value in the third slot and is limited to the fixed range 40..140.
        BgThresholdPicker(
            settings.bgQualityGoodLow,
            settings.nsUnits,
            40..140,
            CarbCamColors.accentGreen
        ) { newLow ->
            model.setBgQualityThresholds(
                settings.bgQualityGoodHigh,
                settings.bgQualityOkHigh,
                newLow,
                settings.bgQualityOkLow
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(SharedI18n.bgToLabel, color = CarbCamColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        // The new upper green bound goes in the first slot; its range is the fixed 80..400.
        BgThresholdPicker(
            settings.bgQualityGoodHigh,
            settings.nsUnits,
            80..400,
            CarbCamColors.accentGreen
        ) { newHigh ->
            model.setBgQualityThresholds(
                newHigh,
                settings.bgQualityOkHigh,
                settings.bgQualityGoodLow,
                settings.bgQualityOkLow
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // Gelb-Bereich
    Text(
        SharedI18n.bgRangeOkHeader,
        color = CarbCamColors.accentAmber,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(SharedI18n.bgBelowLabel, color = CarbCamColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        // The upper end of this range stays 5 below the current green lower bound and is clamped
        // at 40. For example, goodLow 70 gives 40..65, while goodLow 42 gives 40..40, a single
        // choice.
        BgThresholdPicker(
            settings.bgQualityOkLow,
            settings.nsUnits,
            40..(settings.bgQualityGoodLow - 5).coerceAtLeast(40),
            CarbCamColors.accentAmber
        ) { newLow ->
            model.setBgQualityThresholds(
                settings.bgQualityGoodHigh,
                settings.bgQualityOkHigh,
                settings.bgQualityGoodLow,
                newLow
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(SharedI18n.bgAboveLabel, color = CarbCamColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        // The lower end of this range stays 5 above the current green upper bound and is clamped
        // at 400. For example, goodHigh 180 gives 185..400, while goodHigh 398 gives 400..400.
        BgThresholdPicker(
            settings.bgQualityOkHigh,
            settings.nsUnits,
            (settings.bgQualityGoodHigh + 5).coerceAtMost(400)..400,
            CarbCamColors.accentAmber
        ) { newHigh ->
            model.setBgQualityThresholds(
                settings.bgQualityGoodHigh,
                newHigh,
                settings.bgQualityGoodLow,
                settings.bgQualityOkLow
            )
        }
    }
    }
}
