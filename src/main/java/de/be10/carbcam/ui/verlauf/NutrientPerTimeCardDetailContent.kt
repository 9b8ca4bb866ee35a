/*
 * Shows the details of one selected bar as a column of label-and-value rows for the period, the
 * bar's share and the average per meal, followed by two small muted footnotes. Every value comes
 * from the caller's rangeLabel and detail, and every label comes from SharedI18n, so this function
 * holds no state and simply redraws when its inputs change.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors

@Composable
internal fun NutrientPerTimeCardDetailContent(
    detail: BarDetail,
    rangeLabel: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight(1f) gives the label all the width left over, which pushes the bold value to
            // the row's right edge.
            Text(
                text = SharedI18n.statsBarDetailPeriod,
                color = CarbCamColors.textMuted,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = rangeLabel,
                color = CarbCamColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = SharedI18n.statsBarDetailDayShare,
                color = CarbCamColors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // The percent sign is added here, so pct should hold the bare number: a pct of 42
            // shows as "42%". The monospace font keeps the digits lined up across the rows.
            Text(
                text = "${detail.pct}%",
                color = CarbCamColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = SharedI18n.statsBarDetailAvgPerMeal,
                color = CarbCamColors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // avgStr is shown exactly as given, with no unit or formatting added here.
            Text(
                text = detail.avgStr,
                color = CarbCamColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Text(
            text = SharedI18n.statsBarDetailCount(detail.count),
            color = CarbCamColors.textMuted,
            fontSize = 12.sp,
        )
        // The footnote reuses the same pct as the share row, so the two figures always agree.
        Text(
            text = SharedI18n.statsBarDetailPctExplain(detail.pct, detail.nutrient),
            color = CarbCamColors.textMuted,
            fontSize = 12.sp,
        )
    }
}
