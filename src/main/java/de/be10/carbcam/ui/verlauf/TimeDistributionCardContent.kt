/*
 * Draws a category breakdown as a pie chart beside a clickable legend, then one bar per category.
 * Slices, swatches and bars all pick colours by index modulo the palette size, so each category
 * keeps one colour in every view. Every tap on a slice, legend row or bar writes the category name
 * into popupTod, which the caller owns and observes. A bar's second action instead calls
 * onPeriodAnalyze with 14 and the name.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.util.CategoryStat
import de.be10.carbcam.ui.theme.CarbCamColors
import kotlin.math.roundToInt

/**
 * totalCount is the divisor for every slice fraction and percentage, so it must be positive;
 * maxCatCount is only handed on to each CategoryBar.
 */
internal class TimeDistributionCardContent(
    private val breakdown: List<CategoryStat>,
    private val totalCount: Int,
    private val catColors: List<Color>,
    private val popupTod: MutableState<String?>,
    private val maxCatCount: Int,
    private val onPeriodAnalyze: (Int, String) -> Unit,
) {
    /**
     * As an operator, invoke lets a caller render an instance by calling it like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        // ── Pie chart with legend ─────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each slice is count over total, e.g. counts 3 and 1 of 4 give 0.75 and 0.25; with
            // four colours, index 5 reuses colour 1.
            val slices = breakdown.mapIndexed { idx, cat ->
                PieSlice(
                    cat.count.toFloat() / totalCount,
                    catColors[idx % catColors.size],
                )
            }
            // getOrNull makes the tap handler ignore an index that has no matching breakdown
            // entry.
            PieChart(
                slices,
                Modifier.size(120.dp),
                { idx: Int ->
                    breakdown.getOrNull(idx)?.let { cat ->
                        popupTod.value = cat.name
                    }
                },
            )
            Spacer(Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f),
            ) {
                breakdown.forEachIndexed { idx, cat ->
                    val pct = (cat.count * 100f / totalCount).roundToInt()
                    // indication = null drops the visual press feedback, and the remembered
                    // interaction source is kept per row by its position in the loop.
                    Row(
                        modifier =
                            Modifier.padding(vertical = 3.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { popupTod.value = cat.name },
                                ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The swatch uses the same index-based colour as the matching pie slice
                        // and bar.
                        Box(
                            Modifier.size(10.dp)
                                .background(catColors[idx % catColors.size], RoundedCornerShape(2.dp)),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = cat.name,
                            modifier = Modifier.weight(1f),
                            color = CarbCamColors.textPrimary,
                            fontSize = 13.sp,
                        )
                        Text(
                            text = "$pct%",
                            color = CarbCamColors.textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(4.dp))
                        // A right-pointing angle mark hints that the row opens more detail.
                        Text(text = "\u203a", color = CarbCamColors.textDim, fontSize = 12.sp)
                    }
                }
            }
        }

        // Below the pie, each category gets a bar that recomputes the same rounded percentage and
        // takes the shared maxCatCount.
        Spacer(modifier = Modifier.height(12.dp))

        // ── Category distribution bars ────────────────────────────────────────────
        breakdown.forEachIndexed { idx, cat ->
            CategoryBar(
                cat.name,
                cat.count,
                maxCatCount,
                cat.avgCarbs,
                catColors[idx % catColors.size],
                (cat.count * 100f / totalCount).roundToInt(),
                { popupTod.value = cat.name },
                { onPeriodAnalyze(14, cat.name) },
            )
        }
    }
}
