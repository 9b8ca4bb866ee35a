/*
 * Renders a tappable card that charts grams of carbs on board against minutes after a meal. The
 * inputs become a list of SharedAbsorption.CarbEntry values: regular carbs at minute 0, FPE carbs
 * at their delay, and extra carbs at their own offsets. SharedAbsorption.cobAt samples that list
 * once per minute into an array that is remembered across recompositions. A remembered expanded
 * flag, flipped by tapping the card, decides whether the chart, hour labels and the legend built
 * with LegendDot are shown below the header.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.util.SharedAbsorption
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

import kotlin.math.exp

/**
 * Compact absorption curve widget — shows a small curve of carbs still on
 * board over time, combining the regular carbs (absorption duration derived
 * from GI), the FPE carbs (delay phase + duration) and optional extra carbs.
 *
 * Collapsed by default; a tap on the card toggles it.
 */
@Composable
fun AbsorptionCurve(
    totalCarbsG: Int,
    giWeighted: Int?,
    fpeCarbsG: Int?,
    fpeDelayMin: Int?,
    modifier: Modifier = Modifier,
    extraCarbs: List<Pair<Float, Double>> = emptyList(),
) {
    // With zero or negative total carbs the composable emits nothing at all, not even the header.
    if (totalCarbsG <= 0) return
    var expanded by remember { mutableStateOf(false) }

    // Missing inputs fall back to a GI of 50, no FPE grams and a 180 min FPE delay. The legend
    // later shows that fallback GI too.
    val gi = giWeighted ?: 50
    val fpeG = fpeCarbsG ?: 0
    val fpeDelay = fpeDelayMin ?: 180

    // The whole total is plotted as regular carbs. FPE grams are added as a separate entry on top
    // of it rather than subtracted from it.
    val regularCarbsG = totalCarbsG
    val regularDurationMin = SharedAbsorption.giToDuration(gi)
    val fpeDuration = SharedAbsorption.fpeToDuration(fpeG)
    // FPE only extends the time axis when there are FPE grams. Then it ends at delay plus
    // duration, e.g. 180 + 240 = 420 min.
    val fpeEndMin = if (fpeG > 0) fpeDelay + fpeDuration else 0
    // Only extras with positive grams and a non-negative offset count. Each one ends 180 min after
    // its offset truncated to whole minutes, e.g. offset 45.7 gives 45 + 180 = 225.
    val extraEndMin = extraCarbs.filter { it.second > 0 && it.first >= 0f }
        .maxOfOrNull { it.first.toInt() + 180 } ?: 0
    // The latest end time wins, with a floor of 120 min. For example, a regular end of 150 and an
    // FPE end of 420 give 420, so 450 minutes are sampled.
    val maxEndMin = maxOf(regularDurationMin, fpeEndMin, extraEndMin).coerceAtLeast(120)

    // Sample at 1-min steps up to maxEnd + 30.
    val totalMinutes = maxEndMin + 30

    // The keys cover every value read inside, so the entry list is rebuilt only when one of them
    // changes. regularCarbsG is covered through totalCarbsG.
    val cobEntries = remember(totalCarbsG, regularDurationMin, fpeG, fpeDelay, fpeDuration, extraCarbs) {
        buildList {
            if (regularCarbsG > 0) {
                add(SharedAbsorption.CarbEntry(relMin = 0f, grams = regularCarbsG.toFloat(), durationMin = regularDurationMin))
            }
            if (fpeG > 0) {
                // FPE delay: add them at fpeDelay onset, and they decay over fpeDuration
                add(SharedAbsorption.CarbEntry(relMin = fpeDelay.toFloat(), grams = fpeG.toFloat(), durationMin = fpeDuration))
            }
            // Extra items: start at their own offset and decay over 180 min
            extraCarbs.forEach { (offsetMin, grams) ->
                if (grams > 0 && offsetMin >= 0f) {
                    // Extra grams are raised to at least 1 g, so a tiny positive amount still adds
                    // a visible entry.
                    add(SharedAbsorption.CarbEntry(
                        relMin = offsetMin,
                        grams = grams.toFloat().coerceAtLeast(1f),
                        durationMin = 180,
                    ))
                }
            }
        }
    }

    // Index t holds carbs on board at minute t. The array length equals totalMinutes, which the
    // drawing loops below rely on.
    val cobArray = remember(cobEntries, totalMinutes) {
        FloatArray(totalMinutes) { t -> SharedAbsorption.cobAt(t, cobEntries) }
    }
    // The peak sets the vertical scale. It is held at no less than 1 so that dividing by it never
    // divides by zero, even when the curve is flat at zero.
    val maxCob = remember(cobArray) { cobArray.maxOrNull()?.coerceAtLeast(1f) ?: 1f }
    // The interaction source is remembered and the indication is null, so a tap toggles the card
    // without a ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { expanded = !expanded }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Header — always visible
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                I18n.absorptionCurveHeader,
                color = CarbCamColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                I18n.estimateInParens,
                color = CarbCamColors.textDim,
                fontSize = 9.sp,
                fontStyle = FontStyle.Italic,
            )
            Spacer(Modifier.weight(1f))
            // The arrow glyph points up while expanded and down while collapsed, matching the
            // state that the next tap will change.
            Text(
                if (expanded) "˄" else "˅",
                color = CarbCamColors.accentBright,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
        }

        // The canvas, labels and legend are composed only while expanded. The COB samples above
        // are computed either way.
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(CarbCamColors.surfaceDim, RoundedCornerShape(8.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clipToBounds(),
            ) {
                val w = size.width
                val h = size.height
                val pad = 16f  // bottom space for axis labels we render separately
                val chartH = h - pad
                // Width is split evenly across the sampled minutes. For example, 600 px over 450
                // minutes gives about 1.33 px per minute.
                val xStep = w / totalMinutes

                // Draw COB area (orange fill)
                val cobPath = Path().apply {
                    // The path starts on the baseline, runs through one point per minute and drops
                    // back to the baseline at the right edge, so closing it encloses the area
                    // under the curve.
                    moveTo(0f, chartH)
                    for (t in 0 until minOf(cobArray.size, totalMinutes)) {
                        val x = t * xStep
                        // The value is scaled against maxCob, so the peak touches the top of the
                        // chart (y = 0) and zero sits on the baseline.
                        val y = chartH - (cobArray[t] / maxCob) * chartH
                        lineTo(x, y)
                    }
                    lineTo(minOf(cobArray.size, totalMinutes) * xStep, chartH)
                    close()
                }
                drawPath(
                    cobPath,
                    color = CarbCamColors.accentOrange.copy(alpha = 0.5f),
                    style = Fill
                )

                // Draw FPE-only area on top (amber fill)
                if (fpeG > 0) {
                    // The FPE overlay is not read from cobArray. It is recomputed here as its own
                    // exponential decay, starting at the delay.
                    val fpePath = Path()
                    var fpeStarted = false
                    for (t in 0 until minOf(cobArray.size, totalMinutes)) {
                        if (t < fpeDelay) continue
                        val x = t * xStep
                        val elapsed = t - fpeDelay
                        // With k = 3 / duration, the curve has fallen to exp(-3), about 5 %, once
                        // the FPE duration has passed. For example, 20 g leaves about 1 g.
                        val k = 3f / fpeDuration
                        val fpeCob = fpeG * exp(-k * elapsed)
                        // Points below 0.1 g are skipped. Because the decay only falls, the
                        // overlay simply ends once it crosses that level.
                        if (fpeCob < 0.1f) continue
                        val y = chartH - (fpeCob / maxCob) * chartH
                        // The first kept point opens the path on the baseline, so the filled shape
                        // rises straight up at FPE onset.
                        if (!fpeStarted) { fpePath.moveTo(x, chartH); fpeStarted = true }
                        fpePath.lineTo(x, y)
                    }
                    // Nothing is drawn when no point was kept, for example when the delay lies
                    // beyond the sampled window.
                    if (fpeStarted) {
                        fpePath.lineTo(minOf(cobArray.size, totalMinutes) * xStep, chartH)
                        fpePath.close()
                        drawPath(
                            fpePath,
                            color = CarbCamColors.accentAmber.copy(alpha = 0.35f),
                            style = Fill
                        )
                    }
                }

                // Hour gridlines
                val hoursToShow = (totalMinutes / 60) + 1
                // A tick is drawn every 60 min, from 2 px above the baseline to 4 px below it. The
                // loop stops at the first hour past the canvas width.
                for (hour in 0..hoursToShow) {
                    val x = hour * 60f * xStep
                    if (x > w) break
                    drawLine(
                        CarbCamColors.border,
                        start = Offset(x, chartH - 2f),
                        end = Offset(x, chartH + 4f),
                        strokeWidth = 1f
                    )
                }
                // baseline
                drawLine(
                    CarbCamColors.border,
                    start = Offset(0f, chartH),
                    end = Offset(w, chartH),
                    strokeWidth = 1f
                )
            }

            // Hour labels under chart
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val hours = (totalMinutes / 60) + 1
                // Labels are capped at 0h through 6h and spread evenly by weighted spacers. For
                // example, 450 minutes gives 8 hours but only labels 0h to 6h.
                for (i in 0..minOf(hours, 6)) {
                    if (i > 0) Spacer(Modifier.weight(1f))
                    Text(
                        "${i}h",
                        color = CarbCamColors.textDim,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            Spacer(Modifier.height(4.dp))

            // Color legend
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The legend shows the regular grams and the GI actually used, including the
                // fallback of 50.
                LegendDot(CarbCamColors.accentOrange, "COB ${regularCarbsG}g (GI $gi)")
                if (fpeG > 0) {
                    Spacer(Modifier.width(12.dp))
                    // The FPE legend entry appears only when the amber overlay can exist.
                    LegendDot(CarbCamColors.accentAmber, I18n.fpeFromMinutes(fpeG, fpeDelay))
                }
            }
        }
    }
}

/**
 * Draws a small legend entry: a circle of radius 4 dp, which fills an 8 dp square canvas, followed
 * by muted 10 sp text.
 */
@Composable
private fun LegendDot(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.height(8.dp).width(8.dp)) {
            drawCircle(color, radius = 4.dp.toPx())
        }
        Spacer(Modifier.width(4.dp))
        Text(text, color = CarbCamColors.textMuted, fontSize = 10.sp)
    }
}
