/*
 * Draws a blood-glucose trace in Compose. The X axis is minutes relative to a meal anchor and the
 * Y axis is mg/dL; below the BG line sits a treatment lane with temp-basal bars, carb dots, bolus
 * bars or triangles, and COB/IOB area curves. The visible window (viewMinRel/viewMaxRel) and the
 * long-press hoverPoint are remembered state keyed on data. Two pointerInput blocks write that
 * state: one handles drag and pinch, the other handles tap, double-tap and long-press. The Canvas
 * reads the state to redraw. Hit-testing and drawing share the PLOT_* padding constants and xFor,
 * so their geometry has to change together. Private helpers convert minutes and mg/dL to pixels,
 * compute COB through SharedAbsorption and IOB by exponential decay, choose x-tick spacing and
 * format labels.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.shared.util.SharedAbsorption
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import de.be10.carbcam.viewmodel.VerlaufViewModel.BgPoint
import de.be10.carbcam.viewmodel.VerlaufViewModel.BolusMarker
import de.be10.carbcam.viewmodel.VerlaufViewModel.CarbMarker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val BOLUS_HEAD_FRAC = 0.65f

/**
 * CGM-style trace chart: linear time axis on the X, BG line on the Y,
 * mg/dL target/limit lines, treatment lane below, rounded card chrome.
 *
 * Only the time window is variable (pan/zoom); the BG Y-range is fixed at
 * ±15 mg/dL around the data's BG min/max, always including the 70..180
 * target band, so absolute BG reading is comparable across windows.
 *
 * @param absoluteTimeMode  true = x-labels show absolute wall-clock times
 *                          (13:00, 13:15 …) when [mealTimeMs] is set.
 *                          false = relative minutes to the meal cursor
 *                          (−25m, 0, +25m …).
 * @param mealTimeMs        anchor timestamp for relMin = 0. When null the
 *                          x-labels are always relative minutes.
 * @param borderColor       optional coloured edge drawn on top of the card
 *                          border.
 */
@Composable
fun BgGraph(
    data: List<BgPoint>,
    units: String = "mg",
    // Meal-anchor timestamp: this moment is treated as relMin=0 and any
    // BG/carb timestamps that fall before it have NEGATIVE relMin values.
    mealTimeMs: Long? = null,
    borderColor: Color? = null,
    boluses: List<BolusMarker> = emptyList(),
    // Carbs on the graph, rendered as dots in the treatment lane with a
    // gram label above.
    carbsExtra: List<CarbMarker> = emptyList(),
    // Temp-basal phases. Drawn as bars at the bottom of the treatment lane.
    tbrs: List<VerlaufViewModel.TbrMarker> = emptyList(),
    // Default right edge of the visible time window in minutes; null means
    // +240 min. Never narrower than +120 min.
    defaultMaxRelMinOverride: Float? = null,
    // Fires when the user taps a bolus, carb or temp-basal marker.
    onTreatmentTap: ((TreatmentTap) -> Unit)? = null,
    // Reports the currently-visible time window back to the caller as
    // (viewMinRel, viewMaxRel) in minutes-rel terms.
    onViewRangeChange: ((viewMinRel: Float, viewMaxRel: Float) -> Unit)? = null,
    // Absorption inputs for the COB overlay curve — when carbsG == 0 the
    // COB curve is not drawn.
    absorptionCarbsG: Int = 0,
    absorptionGi: Int? = null,
    // Fat-protein part: grams and delay (minutes) of the late absorption tail.
    absorptionFpeG: Int? = null,
    absorptionFpeDelayMin: Int? = null,
    // Additional doses added to the COB curve next to the main meal.
    groupCobDoses: List<SharedAbsorption.MealCob> = emptyList(),
    // Per-overlay visibility (COB / IOB independently).
    showCob: Boolean = true,
    showIob: Boolean = true,
    absoluteTimeMode: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The extra edge is 2 dp only when a borderColor is passed; otherwise 0 dp. Both the
    // empty-state card and the chart card use this value.
    val borderWidth: Dp = if (borderColor != null) 2.dp else 0.dp

    // The early return is required because minOf/maxOf further down throw NoSuchElementException
    // on an empty list. The empty-state card is 400 dp tall, while the chart card is 340 dp.
    if (data.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(400.dp)
                .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                .then(if (borderColor != null) Modifier.border(borderWidth, borderColor, RoundedCornerShape(16.dp)) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // "No data in the selected range" — an empty chart would
            // otherwise read as broken.
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("📉", fontSize = 34.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    I18n.noBgDataInRange,
                    color = CarbCamColors.textMuted, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    I18n.noBgDataInRangeHint,
                    color = CarbCamColors.textDim, fontSize = 11.sp,
                    lineHeight = 15.sp, textAlign = TextAlign.Center,
                )
            }
        }
        // Nothing below this point runs for empty data, so every later data.minOf/maxOf call can
        // assume at least one point.
        return
    }

    // Fixed BG Y-span relative to DATA, not the view. The top of the chart
    // never cuts off a peak, whatever portion of the time axis is visible.
    val lowMgDl = 70f
    val highMgDl = 180f
    // These are raw readings over the whole list, not just the visible window, so panning never
    // rescales the Y axis.
    val dataMinBg = data.minOf { it.bg }
    val dataMaxBg = data.maxOf { it.bg }
    // Always include the full low/high target band (70..180) in the
    // visible range, so the limit lines are never cut off by the axis
    // crop.
    val minBg = (dataMinBg - 15f).coerceAtMost(lowMgDl - 5f)
    val maxBg = (dataMaxBg + 15f).coerceAtLeast(highMgDl + 5f)

    // ── Pan + Zoom state ──
    // Time window over `relMin`. Default −30 min .. +240 min around the
    // meal anchor.
    val dataMaxRel = data.maxOf { it.relMin }
    val defaultMinRel = -30f
    // The override is raised to at least 120 min. Example: an override of 90 becomes 120, and an
    // override of 300 stays 300.
    val defaultMaxRel = if (defaultMaxRelMinOverride != null) {
        maxOf(defaultMaxRelMinOverride, 120f)  // never tighter than 120 min
    } else {
        240f
    }
    // Keying remember on data resets the window to its defaults whenever a new, unequal data list
    // arrives. Gestures and double-tap are the only other writers.
    var viewMinRel by remember(data) { mutableStateOf(defaultMinRel) }
    var viewMaxRel by remember(data) { mutableStateOf(defaultMaxRel) }
    // Notify the caller of the currently-visible time window whenever it
    // changes (zoom, pan, or initial default).
    LaunchedEffect(viewMinRel, viewMaxRel) {
        onViewRangeChange?.invoke(viewMinRel, viewMaxRel)
    }
    // Hover-inspect state. Set on long-press inside the plot; cleared on
    // taps and double-taps, so the default is "no overlay".
    var hoverPoint by remember(data) { mutableStateOf<BgHoverInfo?>(null) }

    // Theme colors — looked up once in the composable body so the Canvas
    // drawScope below can use primitives without re-reading ambient state.
    val lineColor = CarbCamColors.accentBright
    val gridColor = CarbCamColors.borderStrong
    val axisColor = CarbCamColors.textDim
    val lowHighCol = CarbCamColors.accentRed.copy(alpha = 0.65f)
    val mealMarkCol = CarbCamColors.accentAmber
    // A single TextMeasurer serves every measure/drawText call in the Canvas: axis labels, TBR
    // rates, carb and bolus labels, the span label and the tooltip.
    val textMeasurer = rememberTextMeasurer()
    val axisStyle = TextStyle(
        color = CarbCamColors.textMuted,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
    )

    // Modifier order matters here. The background and borders sit outside the padding, so the
    // Canvas below and both pointerInput blocks measure sizes inside the 2/10/2/6 dp inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(340.dp)
            .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
            .then(if (borderColor != null) Modifier.border(borderWidth, borderColor, RoundedCornerShape(16.dp)) else Modifier)
            .padding(start = 2.dp, top = 10.dp, end = 2.dp, bottom = 6.dp)
            // Pinch zooms the time axis, horizontal drag pans it. Gestures
            // that don't move past the touch slop are left unconsumed for
            // the parent.
            .pointerInput(data) {
                // The touch slop is in pixels and is compared against the accumulated horizontal
                // pan below.
                val touchSlop = viewConfiguration.touchSlop
                // The span limits are in minutes and are applied after the edge clamps on every
                // event.
                val minSpan = 30f        // never zoom tighter than 30 min
                val maxSpan = 720f       // never zoom wider than 12 h
                // Each iteration handles one complete gesture, from the first down until every
                // pointer is up, so engaged and totalPanX start fresh for each gesture.
                awaitEachGesture {
                    // Track whether we engaged the graph this gesture.
                    var engaged = false
                    var totalPanX = 0f
                    // Down is deliberately not consumed.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        val panX = event.calculatePan().x
                        // This counts the fingers currently down; a zoom factor only counts toward
                        // engagement with two or more.
                        val twoFingers = event.changes.count { it.pressed } >= 2
                        if (!engaged) {
                            totalPanX += panX
                            // Engagement needs either a two-finger pinch that changes scale by
                            // more than 1 %, or more accumulated horizontal travel than the touch
                            // slop. Vertical movement never engages, so a vertical scroll passes
                            // through to the parent.
                            engaged = (twoFingers && abs(zoom - 1f) > 0.01f) || abs(totalPanX) > touchSlop
                            // Starting a pan or zoom hides the long-press tooltip so it does not
                            // float over a moving axis.
                            if (engaged) hoverPoint = null
                        }
                        if (engaged) {
                            // From engagement onward every change is consumed, so a surrounding
                            // scroll container does not also react to the drag.
                            event.changes.forEach { it.consume() }
                            if (abs(zoom - 1f) > 0.001f) {
                                // Zoom happens around the window centre. Example: a window of
                                // −30..240 has centre 105 and span 270. Zoom 1.5 gives span 180,
                                // so the window becomes 15..195.
                                val cx = (viewMinRel + viewMaxRel) / 2f
                                val sp = (viewMaxRel - viewMinRel) / zoom
                                viewMinRel = cx - sp / 2f
                                viewMaxRel = cx + sp / 2f
                            }
                            if (panX != 0f) {
                                val span = viewMaxRel - viewMinRel
                                // Pixels are converted to minutes using the full box width rather
                                // than the plot width. Example: a 1000 px width, span 270 and a
                                // 100 px drag right give rel 27, so the window shifts to −57..213.
                                // Dragging right reveals earlier times.
                                val rel = panX / size.width * span
                                viewMinRel -= rel
                                viewMaxRel -= rel
                            }
                            // Hard clamp of the pannable range.
                            val absMinRel = -60f
                            val absMaxRel = maxOf(dataMaxRel + 30f, defaultMaxRel)
                            if (viewMinRel < absMinRel) {
                                val d = absMinRel - viewMinRel; viewMinRel = absMinRel; viewMaxRel += d
                            }
                            if (viewMaxRel > absMaxRel) {
                                val d = viewMaxRel - absMaxRel; viewMaxRel = absMaxRel; viewMinRel -= d
                            }
                            // If pinching made the window narrower than 30 min, it is re-centred
                            // at exactly 30 min around its midpoint.
                            if (viewMaxRel - viewMinRel < minSpan) {
                                val mid = (viewMinRel + viewMaxRel) / 2f
                                viewMinRel = mid - minSpan / 2f
                                viewMaxRel = mid + minSpan / 2f
                            }
                            // The same applies on the wide side: anything over 720 min is
                            // re-centred to exactly 12 h.
                            if (viewMaxRel - viewMinRel > maxSpan) {
                                val mid = (viewMinRel + viewMaxRel) / 2f
                                viewMinRel = mid - maxSpan / 2f
                                viewMaxRel = mid + maxSpan / 2f
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            // Double-tap resets the view, long-press shows the nearest BG
            // reading, a plain tap hit-tests the treatment markers.
            .pointerInput(data, boluses, carbsExtra, tbrs, viewMinRel, viewMaxRel) {
                // Generous hit-tolerance so fingers (not pixel-perfect)
                // can still hit carb dots + bolus bars.
                val tapR = 22.dp.toPx()
                detectTapGestures(
                    onDoubleTap = {
                        viewMinRel = defaultMinRel
                        viewMaxRel = defaultMaxRel
                        hoverPoint = null
                    },
                    onLongPress = onLongPress@{ tapPos ->
                        if (data.isEmpty()) return@onLongPress
                        val plotW = size.width - PLOT_LEFT_PAD - PLOT_RIGHT_PAD
                        if (plotW <= 0f) return@onLongPress
                        val relRange = (viewMaxRel - viewMinRel).coerceAtLeast(1f)
                        // This inverts xFor. Example: with plotW 900 and a tap at x 498, (498 −
                        // 48)/900 = 0.5. With the view at −30..240, xRel is −30 + 0.5 × 270 = 105.
                        val xRel = viewMinRel + (tapPos.x - PLOT_LEFT_PAD) / plotW * relRange
                        // Snap to the nearest visible BG sample.
                        val nearest = data
                            .filter { it.relMin in viewMinRel..viewMaxRel }
                            .minByOrNull { abs(it.relMin - xRel) } ?: return@onLongPress
                        // The tooltip stores the raw reading, not the smoothed value drawn on the
                        // line.
                        hoverPoint = BgHoverInfo(nearest.relMin, nearest.bg)
                    },
                    onTap = onTap@{ tapPos ->
                        hoverPoint = null
                        // Without a callback there is nothing to report, so hit-testing is
                        // skipped.
                        val cb = onTreatmentTap ?: return@onTap
                        val plotW = size.width - PLOT_LEFT_PAD - PLOT_RIGHT_PAD
                        val plotH = size.height - PLOT_TOP_PAD - PLOT_BOTTOM_PAD
                        if (plotW <= 0f || plotH <= 0f) return@onTap
                        val relRange = max(viewMaxRel - viewMinRel, 1f)
                        // Geometry mirrors the draw block below
                        val bgFrac = 0.82f
                        val treatTop = PLOT_TOP_PAD + plotH * bgFrac
                        val treatBot = PLOT_TOP_PAD + plotH
                        // Example with plotH 600: treatTop = 6 + 492 = 498, the lane is 108 px,
                        // bolusBot = 498 + 59.4 = 557.4 and treatBot = 606.
                        val bolusBot = treatTop + (1f - bgFrac) * plotH * 0.55f
                        // Pick closest eligible item — boluses win ties
                        var bestHit: TreatmentTap? = null
                        var bestDist = Float.MAX_VALUE
                        // 1) Bolus bars (upper part of treatment band)
                        for (b in boluses) {
                            if (b.relMin !in viewMinRel..viewMaxRel) continue
                            val mx = xFor(relRange, plotW, viewMinRel, b.relMin)
                            val dx = abs(mx - tapPos.x)
                            // A bolus is hit when the tap is within tapR horizontally and
                            // vertically between the lane top and the bolus baseline.
                            if (dx < tapR && tapPos.y in treatTop..bolusBot && dx < bestDist) {
                                bestDist = dx
                                bestHit = TreatmentTap.Bolus(b)
                            }
                        }
                        // 2) Carb dots (top of treatment band)
                        for (c in carbsExtra) {
                            if (c.relMin !in viewMinRel..viewMaxRel) continue
                            val mx = xFor(relRange, plotW, viewMinRel, c.relMin)
                            val dx = abs(mx - tapPos.x)
                            // The carb band is the lane's top 30 px. It overlaps the bolus band,
                            // so a tap there goes to whichever marker is horizontally closer.
                            if (dx < tapR && tapPos.y in treatTop..(treatTop + 30f) && dx < bestDist) {
                                bestDist = dx
                                bestHit = TreatmentTap.Carb(c)
                            }
                        }
                        // 3) Temp-basal band (lower part of treatment band)
                        if (bestHit == null && tapPos.y in bolusBot..treatBot) {
                            for (t in tbrs) {
                                // The bar is clipped to the window exactly as when drawn; a bar
                                // entirely outside the window gives e ≤ s and is skipped.
                                val s = max(t.startRelMin, viewMinRel)
                                val e = min(t.endRelMin, viewMaxRel)
                                if (e <= s) continue
                                val x1 = xFor(relRange, plotW, viewMinRel, s)
                                val x2 = xFor(relRange, plotW, viewMinRel, e)
                                if (tapPos.x in x1..x2) {
                                    bestHit = TreatmentTap.Tbr(t)
                                    break
                                }
                            }
                        }
                        if (bestHit != null) cb(bestHit)
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The Canvas has the same size as the pointerInput area, which is what lets the handlers
        // reuse size with the PLOT_* pads.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
        ) {
            // xFor always adds PLOT_LEFT_PAD, and the tap and long-press handlers compute their
            // geometry from the same constants, so the drawn x matches its hit area.
            val leftPad = PLOT_LEFT_PAD
            val rightPad = PLOT_RIGHT_PAD
            val topPad = PLOT_TOP_PAD
            val bottomPad = PLOT_BOTTOM_PAD
            val plotW = size.width - leftPad - rightPad
            val plotH = size.height - topPad - bottomPad
            // When the box is smaller than the pads, nothing is drawn, matching the early returns
            // in the tap handlers.
            if (plotW <= 0f || plotH <= 0f) return@Canvas
            // BG takes the upper 82 % of the plot, the treatment lane the rest.
            val bgFraction = 0.82f
            // Example: plotH 600 gives a 492 px BG area and a 108 px treatment lane from y 498 to
            // 606.
            val bgPlotH = plotH * bgFraction
            val treatTop = topPad + bgPlotH
            val treatH = plotH * (1f - bgFraction)
            val treatBottom = topPad + plotH
            // Both ranges are kept at 1 or more, so yFor and xFor never divide by zero.
            val bgRange = (maxBg - minBg).coerceAtLeast(1f)
            val relRange = (viewMaxRel - viewMinRel).coerceAtLeast(1f)

            // Target band
            val lowY = yFor(topPad, minBg, bgRange, bgPlotH, lowMgDl).coerceAtMost(treatTop)
            val highY = yFor(topPad, minBg, bgRange, bgPlotH, highMgDl).coerceAtLeast(topPad)
            // The band is filled only when the 70 line lies below the 180 line after clamping.
            if (lowY > highY) {
                drawRect(
                    CarbCamColors.accentBright.copy(alpha = 0.1f),
                    Offset(leftPad, highY),
                    Size(plotW, lowY - highY),
                )
            }

            // Y grid: limit lines + every 50 mg/dL
            val yTicks = buildList {
                add(lowMgDl)
                add(highMgDl)
                val step = 50f
                var v = (minBg / step).toInt() * step
                while (v <= maxBg) {
                    if (v > minBg + 5 && v < maxBg - 5) add(v)
                    v += step
                }
            }.distinct().sorted()
            for (y in yTicks) {
                val py = yFor(topPad, minBg, bgRange, bgPlotH, y)
                // Exact float comparison is used; it matches because the list holds the same
                // constants that were added above.
                val isLimit = y == lowMgDl || y == highMgDl
                drawLine(
                    if (isLimit) lowHighCol else gridColor,
                    Offset(leftPad, py),
                    Offset(size.width - rightPad, py),
                    strokeWidth = if (isLimit) 1.5f else 1f,
                    pathEffect = if (isLimit) PathEffect.dashPathEffect(floatArrayOf(4f, 6f)) else null,
                )
                // Labels follow the selected unit, while positions stay in mg/dL.
                val label = convertBgLabel(y, units)
                val m = textMeasurer.measure(label, axisStyle)
                // The label is right-aligned 4 px left of the plot and never starts left of x = 2.
                val labelX = (leftPad - m.size.width - 4f).coerceAtLeast(2f)
                drawText(textMeasurer, label, Offset(labelX, py - m.size.height / 2f), axisStyle)
            }

            // Meal marker at relMin = 0
            val mealX = xFor(relRange, plotW, viewMinRel, 0f)
            if (mealX >= leftPad && mealX <= leftPad + plotW) {
                drawLine(
                    mealMarkCol,
                    Offset(mealX, topPad),
                    Offset(mealX, topPad + plotH),
                    strokeWidth = 2.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)),
                )
            }

            // X axis ticks + labels; labels that would overlap are skipped
            val ticks = pickXTicks(viewMinRel, viewMaxRel)
            var lastLabelRight = -999f
            for (v in ticks) {
                if (v < viewMinRel - 0.1f || v > viewMaxRel + 0.1f) continue
                val px = xFor(relRange, plotW, viewMinRel, v)
                drawLine(axisColor, Offset(px, topPad + plotH), Offset(px, topPad + plotH + 4f), strokeWidth = 1f)
                val label = if (mealTimeMs != null && absoluteTimeMode) {
                    // The clock label is the anchor plus v whole minutes. Ticks are multiples of
                    // the step, so the truncation from toLong loses nothing.
                    formatClock(mealTimeMs + v.toLong() * 60_000L)
                } else {
                    formatRelMin(v)
                }
                val m = textMeasurer.measure(label, axisStyle)
                // The label is centred under its tick and then shifted to stay inside the plot's
                // horizontal bounds.
                var xLeft = px - m.size.width / 2f
                if (xLeft < leftPad) xLeft = leftPad
                if (xLeft + m.size.width > size.width - rightPad) xLeft = size.width - rightPad - m.size.width
                val gap = 6f
                // A label starting within 6 px of the previous drawn label's right edge is
                // dropped, while its tick mark is still drawn. lastLabelRight starts at −999 so
                // the first label always fits.
                if (xLeft < lastLabelRight + gap) continue
                // The same 6 px is reused as the vertical gap below the axis line.
                drawText(textMeasurer, label, Offset(xLeft, topPad + plotH + gap), axisStyle)
                lastLabelRight = xLeft + m.size.width
            }

            // BG line
            if (data.size >= 2) {
                // 3-point moving average; the end points stay raw.
                val smoothed = if (data.size >= 3) {
                    data.mapIndexed { i, p ->
                        if (i == 0 || i == data.lastIndex) p
                        else p.copy(bg = (data[i - 1].bg + p.bg + data[i + 1].bg) / 3f)
                    }
                } else {
                    data
                }
                // Clipping to the plot rectangle keeps line segments and peak rings from spilling
                // over the axis labels.
                clipRect(leftPad, topPad, size.width - rightPad, topPad + plotH) {
                    val path = Path()
                    var started = false
                    for (p in smoothed) {
                        // Samples outside the window (with 0.1 min tolerance) end the current
                        // subpath, so the next visible sample starts a new one. Points are joined
                        // in list order.
                        if (p.relMin < viewMinRel - 0.1f || p.relMin > viewMaxRel + 0.1f) {
                            started = false
                            continue
                        }
                        val x = xFor(relRange, plotW, viewMinRel, p.relMin)
                        val y = yFor(topPad, minBg, bgRange, bgPlotH, p.bg)
                        if (!started) {
                            path.moveTo(x, y)
                            started = true
                        } else {
                            path.lineTo(x, y)
                        }
                    }
                    drawPath(path, lineColor, style = Stroke(width = 3f))
                    // The dots mark the raw readings, so they can sit slightly off the smoothed
                    // line.
                    for (p in data) {
                        if (p.relMin in viewMinRel..viewMaxRel) {
                            drawCircle(
                                lineColor, 2.5f,
                                Offset(
                                    xFor(relRange, plotW, viewMinRel, p.relMin),
                                    yFor(topPad, minBg, bgRange, bgPlotH, p.bg),
                                ),
                            )
                        }
                    }
                    // Peak marker, coloured by severity
                    val peak = data.maxByOrNull { it.bg }
                    if (peak != null && peak.relMin in viewMinRel..viewMaxRel) {
                        val peakCol = when {
                            peak.bg >= 200f -> CarbCamColors.accentRed
                            peak.bg >= 180f -> CarbCamColors.accentAmber
                            else -> CarbCamColors.accentGreen
                        }
                        val px = xFor(relRange, plotW, viewMinRel, peak.relMin)
                        val py = yFor(topPad, minBg, bgRange, bgPlotH, peak.bg)
                        // Three stacked circles, coloured, white and coloured, form a ring around
                        // a centre dot.
                        drawCircle(peakCol, 7f, Offset(px, py))
                        drawCircle(Color.White, 4f, Offset(px, py))
                        drawCircle(peakCol, 3f, Offset(px, py))
                    }
                }
            } else if (data.size == 1) {
                // With a single sample there is no line, only a larger 4 px dot when it is
                // visible.
                val pt = data[0]
                if (pt.relMin in viewMinRel..viewMaxRel) {
                    drawCircle(
                        lineColor, 4f,
                        Offset(
                            xFor(relRange, plotW, viewMinRel, pt.relMin),
                            yFor(topPad, minBg, bgRange, bgPlotH, pt.bg),
                        ),
                    )
                }
            }

            // Temp basals: bars at the bottom of the treatment lane, scaled
            // to 3 U/h; the dashed line marks 1 U/h.
            val tbrMaxH = 0.45f * treatH
            val tbrBottom = treatBottom
            val baselineU = 1.0
            val maxRateU = 3.0
            // The dashed reference line is drawn even when there are no temp basals.
            val baselineY = tbrBottom - (baselineU / maxRateU).toFloat() * tbrMaxH
            drawLine(
                CarbCamColors.textVeryDim.copy(alpha = 0.5f),
                Offset(leftPad, baselineY),
                Offset(size.width - rightPad, baselineY),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
            )
            if (tbrs.isNotEmpty()) {
                for (t in tbrs) {
                    val s = t.startRelMin.coerceAtLeast(viewMinRel)
                    val e = t.endRelMin.coerceAtMost(viewMaxRel)
                    if (e <= s) continue
                    val x1 = xFor(relRange, plotW, viewMinRel, s)
                    val x2 = xFor(relRange, plotW, viewMinRel, e)
                    val w = x2 - x1
                    val rate = t.absoluteUnitsPerHour
                    // Example: 1.5 U/h gives 1.5/3 × 48.6 = 24.3 px. 4 U/h is capped at 48.6, and
                    // 0 U/h is raised to 2 px so a zero-rate phase is still visible.
                    val h = ((rate / maxRateU).toFloat() * tbrMaxH).coerceIn(2f, tbrMaxH)
                    val top = tbrBottom - h
                    // Rates above 1 U/h are purple; exactly 1 or lower is cyan.
                    val col = if (rate > baselineU) CarbCamColors.accentPurple else CarbCamColors.accentCyan
                    drawRect(col.copy(alpha = 0.45f), Offset(x1, top), Size(w, tbrBottom - top))
                    // The rate label needs a bar wider than 30 px and taller than 12 px, and text
                    // narrower than the bar minus 4 px.
                    if (w > 30f && h > 12f) {
                        // String.format uses the default locale, so the decimal separator follows
                        // the device setting.
                        val label = "%.1f".format(rate)
                        val style = TextStyle(
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        val result = textMeasurer.measure(label, style)
                        if (result.size.width < w - 4f) {
                            drawText(
                                textMeasurer, label,
                                Offset(x1 + (w - result.size.width) / 2f, top + (h - result.size.height) / 2f),
                                style,
                            )
                        }
                    }
                }
            }

            // The bolus baseline at 55 % of the lane is the same bolusBot the tap handler tests
            // against.
            val bolusMaxH = treatH * 0.5f
            val bolusBottom = treatTop + 0.55f * treatH
            // Carb and bolus labels are anchored at the y of 105 and 55 mg/dL, then clamped inside
            // the BG area. With minBg 65, the 55 mg/dL spot lies below the area and is pulled up
            // to treatTop − 16.
            val carbLabelY = yFor(topPad, minBg, bgRange, bgPlotH, 105f).coerceIn(topPad + 4f, treatTop - 16f)
            val bolusLabelY = yFor(topPad, minBg, bgRange, bgPlotH, 55f).coerceIn(topPad + 4f, treatTop - 16f)
            // CarbCam labels move down when the BG around the meal is high
            // enough to collide with them at the top.
            val mealNearMaxBg = data.asSequence()
                .filter { it.relMin in -5f..30f }
                .maxOfOrNull { it.bg } ?: 0f
            // Example with plotH 600: topPad + 252 = 258, which is under the cap of 498 − 30 =
            // 468, so CarbCam labels move to y 258 when the BG peak is 200 or higher.
            val carbCamLabelY = if (mealNearMaxBg >= 200f) {
                (topPad + 0.42f * plotH).coerceAtMost(treatTop - 30f)
            } else {
                topPad + 4f
            }
            val carbLabelStyleReal = axisStyle.copy(
                color = CarbCamColors.accentOrange, fontSize = 11.sp, fontWeight = FontWeight.Black,
            )
            val carbLabelStyleCarbCam = axisStyle.copy(
                color = CarbCamColors.accentGreen, fontSize = 11.sp, fontWeight = FontWeight.Black,
            )

            // Carb dots
            for (c in carbsExtra) {
                if (c.relMin !in viewMinRel..viewMaxRel) continue
                val cx = xFor(relRange, plotW, viewMinRel, c.relMin)
                val cy = treatTop + 10f
                // CarbCam entries get the green style and a camera prefix, and other carbs get
                // orange. Grams are truncated, not rounded.
                val (col, style, label) = if (c.isCarbCam) {
                    Triple(CarbCamColors.accentGreen, carbLabelStyleCarbCam, "📷 ${c.grams.toInt()}g")
                } else {
                    Triple(CarbCamColors.accentOrange, carbLabelStyleReal, "${c.grams.toInt()}g")
                }
                if (c.isCarbCam) {
                    // A CarbCam carb is drawn as a hollow ring and a manual one as a filled dot,
                    // so the two can be told apart without colour.
                    drawCircle(col, 5f, Offset(cx, cy), style = Stroke(width = 2f))
                } else {
                    drawCircle(col, 4f, Offset(cx, cy))
                }
                val labelY = if (c.isCarbCam) carbCamLabelY else carbLabelY
                // The dotted leader runs from the dot up to 14 px below the label's top edge.
                drawLine(
                    col.copy(alpha = 0.4f),
                    Offset(cx, cy),
                    Offset(cx, labelY + 14f),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 3f)),
                )
                val result = textMeasurer.measure(label, style)
                var lx = cx - result.size.width / 2f
                if (lx < leftPad) lx = leftPad
                // The label is clamped inside the plot horizontally; vertical position comes from
                // carbLabelY or carbCamLabelY.
                if (lx + result.size.width > size.width - rightPad) lx = size.width - rightPad - result.size.width
                drawText(textMeasurer, label, Offset(lx, labelY), style)
            }

            // Boluses: small SMBs as triangles, the rest as bars scaled to
            // the largest bolus.
            val maxBolusU = boluses.maxOfOrNull { it.units } ?: 1.0
            val bolusColor = CarbCamColors.chartBolus
            val bolusLabelStyle = axisStyle.copy(
                color = bolusColor, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            )
            for (b in boluses) {
                if (b.relMin !in viewMinRel..viewMaxRel) continue
                val bx = xFor(relRange, plotW, viewMinRel, b.relMin)
                // SMBs under 0.8 U become triangles without a label. half = units × 20 clamped to
                // 8..14: 0.3 U gives 6, raised to 8; 0.6 U gives 12. The tip sits 1.3 × half above
                // a base 2 px above the baseline.
                if (b.isSmb && b.units < 0.8) {
                    val half = (b.units * 20).toFloat().coerceIn(8f, 14f)
                    val base = bolusBottom - 2f
                    val tip = base - 1.3f * half
                    val tri = Path()
                    tri.moveTo(bx, tip)
                    tri.lineTo(bx - half, base)
                    tri.lineTo(bx + half, base)
                    tri.close()
                    drawPath(tri, CarbCamColors.accentBlue)
                    drawPath(tri, Color(0xFF1E40AF), style = Stroke(width = 1f))
                } else {
                    // The divisor is at least 1 U. Example: with a 4 U maximum and a 54 px
                    // bolusMaxH, a 2 U bolus gets 27 px. With only a 0.5 U non-SMB bolus, dividing
                    // by 1 also gives 27 px. Bars are never shorter than 6 px.
                    val frac = (b.units / maxBolusU.coerceAtLeast(1.0)).toFloat()
                    val h = (frac * bolusMaxH).coerceIn(6f, bolusMaxH)
                    val top = bolusBottom - h
                    val barW = 8f
                    drawRect(bolusColor.copy(alpha = 0.7f), Offset(bx - barW / 2f, top), Size(barW, h))
                    drawRect(bolusColor, Offset(bx - barW / 2f, top), Size(barW, h), style = Stroke(width = 1f))
                    drawLine(
                        bolusColor.copy(alpha = 0.4f),
                        Offset(bx, top),
                        Offset(bx, bolusLabelY + 14f),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 3f)),
                    )
                    // One decimal with the shared insulin-unit suffix; as with the TBR label, the
                    // decimal separator follows the default locale.
                    val label = "%.1f".format(b.units) + SharedI18n.insulinUnit
                    val result = textMeasurer.measure(label, bolusLabelStyle)
                    var lx = bx - result.size.width / 2f
                    if (lx < leftPad) lx = leftPad
                    if (lx + result.size.width > size.width - rightPad) lx = size.width - rightPad - result.size.width
                    drawText(textMeasurer, label, Offset(lx, bolusLabelY), bolusLabelStyle)
                }
            }

            // Meal marker inside the treatment lane
            val mealX2 = xFor(relRange, plotW, viewMinRel, 0f)
            if (mealX2 in leftPad..(leftPad + plotW)) {
                drawLine(
                    mealMarkCol.copy(alpha = 0.5f),
                    Offset(mealX2, treatTop + 1.5f),
                    Offset(mealX2, treatBottom),
                    strokeWidth = 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
                )
            }

            // COB overlay
            if (showCob && absorptionCarbsG > 0) {
                // Fallbacks when inputs are absent: GI 50, no fat-protein grams, and a 180 min
                // delay.
                val gi = absorptionGi ?: 50
                val fpeG = absorptionFpeG ?: 0
                val fpeDelay = absorptionFpeDelayMin ?: 180
                val regularG = absorptionCarbsG
                val regularDur = SharedAbsorption.giToDuration(gi)
                val fpeDur = SharedAbsorption.fpeToDuration(fpeG)
                // The fat-protein tail ends at its delay plus its duration; with no FPE grams it
                // contributes 0 to absMax.
                val fpeEnd = if (fpeG > 0) fpeDelay + fpeDur else 0
                val absMax = max(regularDur, fpeEnd)
                // Later manual carb entries join the curve; CarbCam entries don't.
                val extraCarbs = carbsExtra
                    .filter { it.relMin > 1f && it.grams > 0.0 && !it.isCarbCam }
                    .map { SharedAbsorption.ExtraCarb(it.relMin, it.grams.toFloat()) }
                // The main meal is always the first dose, at relMin 0. groupCobDoses follow it,
                // and the extra carbs are passed separately to the shared model.
                val cobEntries = SharedAbsorption.buildCobEntries(
                    listOf(SharedAbsorption.MealCob(0f, regularG, gi, fpeG, fpeDelay)) + groupCobDoses,
                    extraCarbs,
                )
                // The curve runs to the later of the main meal's absorption end and the latest
                // entry's start plus duration.
                val absMaxWithExtras = max(absMax, cobEntries.maxOf { (it.relMin + it.durationMin).toInt() })
                // The start is 0, or earlier if any entry begins before the anchor.
                val cobStartM = min(0, cobEntries.minOfOrNull { it.relMin.toInt() } ?: 0)
                val cobLastDoseRel = cobEntries.maxOfOrNull { it.relMin.toInt() } ?: 0
                // The peak is found by sampling every whole minute over the full span, not just
                // the window, so the curve height does not change while panning.
                val maxCob = (cobStartM..absMaxWithExtras).maxOf { cobAt(cobEntries, it) }.coerceAtLeast(1f)
                // 40 % of plotH is taller than the 18 % treatment lane, so a high COB peak rises
                // into the BG area; y is clamped at topPad.
                val absMaxH = 0.4f * plotH
                val absBottom = treatBottom
                val cobPath = Path()
                var cobStarted = false
                // Samples every 2 min and skips those outside the plot. After the curve has
                // started and the last dose has passed, the first sample under 0.1 g ends it.
                for (m in cobStartM..absMaxWithExtras step 2) {
                    val x = xFor(relRange, plotW, viewMinRel, m.toFloat())
                    if (x < leftPad || x > leftPad + plotW) continue
                    val cob = cobAt(cobEntries, m)
                    if (cob < 0.1f && cobStarted && m >= cobLastDoseRel) break
                    val h = (cob / maxCob * absMaxH).coerceAtMost(absMaxH)
                    val y = (absBottom - h).coerceAtLeast(topPad)
                    if (!cobStarted) {
                        // The fill starts on the baseline and rises vertically so the closed path
                        // forms an area.
                        cobPath.moveTo(x, absBottom)
                        cobPath.lineTo(x, y)
                        cobStarted = true
                    } else {
                        cobPath.lineTo(x, y)
                    }
                }
                if (cobStarted) {
                    // The fill closes on the baseline at the curve's nominal end, clamped into the
                    // plot.
                    val lastX = xFor(relRange, plotW, viewMinRel, absMaxWithExtras.toFloat())
                        .coerceIn(leftPad, leftPad + plotW)
                    cobPath.lineTo(lastX, absBottom)
                    cobPath.close()
                    drawPath(cobPath, CarbCamColors.accentOrange.copy(alpha = 0.3f))
                    // A second pass over the same samples builds the outline without the vertical
                    // edges the fill needed.
                    val cobLinePath = Path()
                    var lineStarted = false
                    for (m in cobStartM..absMaxWithExtras step 2) {
                        val x = xFor(relRange, plotW, viewMinRel, m.toFloat())
                        if (x < leftPad || x > leftPad + plotW) continue
                        val cob = cobAt(cobEntries, m)
                        if (cob < 0.1f && lineStarted && m >= cobLastDoseRel) break
                        val h = (cob / maxCob * absMaxH).coerceAtMost(absMaxH)
                        val y = (absBottom - h).coerceAtLeast(topPad)
                        if (!lineStarted) {
                            cobLinePath.moveTo(x, y)
                            lineStarted = true
                        } else {
                            cobLinePath.lineTo(x, y)
                        }
                    }
                    if (lineStarted) {
                        drawPath(
                            cobLinePath,
                            CarbCamColors.accentOrange.copy(alpha = 0.7f),
                            style = Stroke(width = 2f),
                        )
                    }
                    val cobLabelStyle = TextStyle(
                        color = CarbCamColors.accentOrange.copy(alpha = 0.6f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The COB tag is placed at minute 10, held at least 30 px from the plot's
                    // right edge, halfway up the curve's maximum height.
                    val cobLabelX = xFor(relRange, plotW, viewMinRel, 10f)
                        .coerceIn(leftPad, leftPad + plotW - 30f)
                    val cobLabelY = absBottom - absMaxH * 0.5f
                    drawText(textMeasurer, "COB", Offset(cobLabelX, cobLabelY), cobLabelStyle)
                }
            }

            // IOB overlay: exponential decay with k = 3 / DIA
            if (showIob && boluses.isNotEmpty()) {
                // A 300 min action time gives k = 0.01 per minute. Example: a 2 U bolus at minute
                // 0 leaves 2·e^−0.6 ≈ 1.10 U at 60 min and 2·e^−3 ≈ 0.10 U at 300 min.
                val dia = 300f
                val k = 3f / dia
                // The curve runs from the earliest bolus, but not before minute 0, to 300 min past
                // the last bolus, cut at the window's right edge.
                val iobEnd = (boluses.maxOf { it.relMin } + dia).toInt().coerceAtMost(viewMaxRel.toInt())
                val iobStart = boluses.minOf { it.relMin }.toInt().coerceAtLeast(0)
                val iobLastDoseRel = boluses.maxOf { it.relMin }
                // If the window ends before iobStart the range is empty, maxOfOrNull returns null,
                // and the divisor falls back to 0.1.
                val maxIob = (iobStart..iobEnd).maxOfOrNull { iobAt(boluses, k, it) }?.coerceAtLeast(0.1f) ?: 0.1f
                // The IOB curve can reach 35 % of plotH, so it can also rise above the treatment
                // lane into the BG area.
                val iobMaxH = 0.35f * plotH
                val iobBottom = treatBottom
                val iobPath = Path()
                var iobStarted = false
                for (m in iobStart..iobEnd step 2) {
                    val x = xFor(relRange, plotW, viewMinRel, m.toFloat())
                    if (x < leftPad || x > leftPad + plotW) continue
                    val iob = iobAt(boluses, k, m)
                    // IOB ends at the first sample below 0.01 U after the curve has started and
                    // the last bolus has been given.
                    if (iob < 0.01f && iobStarted && m >= iobLastDoseRel) break
                    val h = (iob / maxIob * iobMaxH).coerceAtMost(iobMaxH)
                    val y = (iobBottom - h).coerceAtLeast(topPad)
                    if (!iobStarted) {
                        iobPath.moveTo(x, iobBottom)
                        iobPath.lineTo(x, y)
                        iobStarted = true
                    } else {
                        iobPath.lineTo(x, y)
                    }
                }
                if (iobStarted) {
                    // The fill closes on the baseline at iobEnd, which is already capped at the
                    // window's right edge.
                    val lastX = xFor(relRange, plotW, viewMinRel, iobEnd.toFloat())
                        .coerceIn(leftPad, leftPad + plotW)
                    iobPath.lineTo(lastX, iobBottom)
                    iobPath.close()
                    drawPath(iobPath, CarbCamColors.accentCyan.copy(alpha = 0.28f))
                    val iobLinePath = Path()
                    var lineStarted = false
                    for (m in iobStart..iobEnd step 2) {
                        val x = xFor(relRange, plotW, viewMinRel, m.toFloat())
                        if (x < leftPad || x > leftPad + plotW) continue
                        val iob = iobAt(boluses, k, m)
                        if (iob < 0.01f && lineStarted && m >= iobLastDoseRel) break
                        val h = (iob / maxIob * iobMaxH).coerceAtMost(iobMaxH)
                        val y = (iobBottom - h).coerceAtLeast(topPad)
                        if (!lineStarted) {
                            iobLinePath.moveTo(x, y)
                            lineStarted = true
                        } else {
                            iobLinePath.lineTo(x, y)
                        }
                    }
                    if (lineStarted) {
                        drawPath(
                            iobLinePath,
                            CarbCamColors.accentCyan.copy(alpha = 0.7f),
                            style = Stroke(width = 2f),
                        )
                    }
                    val iobLabelStyle = TextStyle(
                        color = CarbCamColors.accentCyan.copy(alpha = 0.6f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The IOB tag is placed 10 min after the curve start, clamped like the COB
                    // tag.
                    val iobLabelX = xFor(relRange, plotW, viewMinRel, (iobStart + 10).toFloat())
                        .coerceIn(leftPad, leftPad + plotW - 30f)
                    val iobLabelY = iobBottom - iobMaxH * 0.5f
                    drawText(textMeasurer, "IOB", Offset(iobLabelX, iobLabelY), iobLabelStyle)
                }
            }

            // Visible span label (top right)
            val visibleMinutes = (viewMaxRel - viewMinRel).toInt()
            val visH = visibleMinutes / 60
            val visM = visibleMinutes % 60
            val visLabel = when {
                visH > 0 && visM > 0 -> "${visH}h ${visM}m"
                visH > 0 -> "${visH}h"
                else -> "${visM}m"
            }
            val visStyle = TextStyle(
                color = CarbCamColors.textDim,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            val visMeasured = textMeasurer.measure(visLabel, visStyle)
            drawText(
                textMeasurer, visLabel,
                Offset(size.width - rightPad - visMeasured.size.width, topPad + 2f),
                visStyle,
            )

            // Hover tooltip
            val info = hoverPoint
            if (info != null && info.relMin in viewMinRel..viewMaxRel) {
                // This is the same mapping as xFor, written inline.
                val hx = (info.relMin - viewMinRel) / relRange * plotW + leftPad
                val hy = yFor(topPad, minBg, bgRange, bgPlotH, info.bg)
                drawLine(
                    CarbCamColors.accentCyan.copy(alpha = 0.6f),
                    Offset(hx, topPad),
                    Offset(hx, topPad + plotH),
                    strokeWidth = 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f)),
                )
                drawCircle(CarbCamColors.accentCyan, 6f, Offset(hx, hy))
                drawCircle(Color.White, 6f, Offset(hx, hy), style = Stroke(width = 2f))
                val timeLabel = if (mealTimeMs != null && absoluteTimeMode) {
                    // The hover minute is floored before it is added to the anchor, so 12.7 shows
                    // the clock time of minute 12.
                    formatClock(mealTimeMs + floor(info.relMin).toLong() * 60_000L)
                } else {
                    formatRelMin(info.relMin)
                }
                // The reading is formatted in the selected unit and followed by that unit's name.
                val bgLabel = convertBgLabel(info.bg, units) + (if (units == "mmol") " mmol" else " mg/dL")
                val style = TextStyle(
                    color = CarbCamColors.textPrimary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                val timeM = textMeasurer.measure(timeLabel, style)
                val bgM = textMeasurer.measure(bgLabel, style.copy(color = CarbCamColors.accentCyan))
                val padX = 8f
                val padY = 6f
                val gap = 2f
                val boxW = max(timeM.size.width, bgM.size.width) + padX * 2f
                val boxH = timeM.size.height + bgM.size.height + padY * 2f + gap
                // Above the point if it fits, otherwise below.
                val above = hy - boxH - 12f >= topPad
                val boxTop = if (above) hy - boxH - 12f else hy + 12f
                var boxLeft = hx - boxW / 2f
                if (boxLeft < leftPad) boxLeft = leftPad
                if (boxLeft + boxW > size.width - rightPad) boxLeft = size.width - rightPad - boxW
                // An opaque surface-coloured rectangle under the text hides the line and curves
                // beneath the tooltip.
                drawRect(CarbCamColors.surface, Offset(boxLeft, boxTop), Size(boxW, boxH))
                drawRect(
                    CarbCamColors.accentCyan.copy(alpha = 0.6f),
                    Offset(boxLeft, boxTop),
                    Size(boxW, boxH),
                    style = Stroke(width = 1f),
                )
                drawText(textMeasurer, timeLabel, Offset(boxLeft + padX, boxTop + padY), style)
                drawText(
                    textMeasurer, bgLabel,
                    Offset(boxLeft + padX, boxTop + padY + timeM.size.height + gap),
                    style.copy(color = CarbCamColors.accentCyan, fontWeight = FontWeight.Bold),
                )
            }
        }

    }
}

// ── Plot geometry helpers ──────────────────────────────────────────
private fun xFor(relRange: Float, plotW: Float, viewMinRel: Float, rel: Float): Float {
    // Minutes map linearly to pixels. viewMinRel lands on PLOT_LEFT_PAD and viewMinRel + relRange
    // on PLOT_LEFT_PAD + plotW; values outside the window fall outside the plot.
    val frac = (rel - viewMinRel) / relRange
    return PLOT_LEFT_PAD + frac * plotW
}
private fun yFor(topPad: Float, minBg: Float, bgRange: Float, bgPlotH: Float, bg: Float): Float {
    // mg/dL values map inverted. minBg lands at topPad + bgPlotH (the lane top) and minBg +
    // bgRange at topPad.
    val frac = (bg - minBg) / bgRange
    return topPad + (1f - frac) * bgPlotH
}

/** COB at minute `t` from the shared absorption model
 *  ([SharedAbsorption.cobAt]). */
private fun cobAt(
    cobEntries: List<SharedAbsorption.CarbEntry>,
    t: Int,
): Float = SharedAbsorption.cobAt(t, cobEntries)

/** Insulin On Board at minute `t`: Σ units × e^(−k·(t − relMin)) over all
 *  boluses with relMin ≤ t. */
private fun iobAt(
    boluses: List<BolusMarker>,
    k: Float,
    t: Int,
): Float {
    // Boluses later than t are skipped, and each earlier bolus adds its remaining share. Example
    // with k 0.01: 2 U at minute 0 and 1 U at minute 30 give 2·e^−0.6 + 1·e^−0.3 ≈ 1.10 + 0.74 =
    // 1.84 U at minute 60.
    var iob = 0f
    for (b in boluses) {
        val dt = t - b.relMin
        if (dt < 0f) continue
        iob += b.units.toFloat() * exp(-k * dt)
    }
    return iob
}

/**
 * Pick evenly-spaced tick marks on the x-axis. Step size adapts to the
 * visible span, from 5-min marks on tight zooms up to 3-hour marks.
 */
private fun pickXTicks(viewMin: Float, viewMax: Float): List<Float> {
    // The step grows with the visible span. Example: 270 min uses 60 min steps, and 700 min uses
    // 120 min steps.
    val range = viewMax - viewMin
    val step = when {
        range <= 30f  -> 5f
        range <= 60f  -> 10f
        range <= 120f -> 15f
        range <= 240f -> 30f
        range <= 360f -> 60f
        range <= 720f -> 120f
        else          -> 180f
    }
    // One extra step on each side; the caller skips ticks outside the view
    val start = ((viewMin / step).toInt() - 1) * step
    val end = ((viewMax / step).toInt() + 1) * step
    val ticks = mutableListOf<Float>()
    var x = start
    while (x <= end) {
        ticks.add(x)
        x += step
    }
    return ticks
}

// ── BG unit conversion ────────────────────────────────────────────

private fun convertBgLabel(mgDl: Float, units: String): String =
    if (units == "mmol") "%.1f".format(mgDl / 18f) else mgDl.roundToInt().toString()

// ── X-axis relative-minute label ──────────────────────────────────

private fun formatRelMin(v: Float): String {
    // Rounded to the nearest minute. Example: −25.4 gives "-25m", 0.4 gives "0", and 30 gives
    // "+30m".
    val m = v.roundToInt()
    return when {
        m == 0 -> "0"
        m < 0  -> "${m}m"
        else   -> "+${m}m"
    }
}

// ── Clock-time label (HH:mm) — used when absoluteTimeMode=true ────
/**
 * Formats an epoch-ms timestamp as local-wall-clock HH:mm, 24h, no seconds.
 *
 * Used by the x-axis labels when `absoluteTimeMode` is true — e.g. `13:00`,
 * `13:15`, `13:30` instead of `−25m`, `0`, `+25m`. The relative `relMin`
 * still drives positioning; only the labels change.
 */
private fun formatClock(ms: Long): String {
    // A new formatter is built on each call, using the default locale and the default time zone.
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    return fmt.format(Date(ms))
}

/**
 * These pads are read by the Canvas, by xFor and by both tap handlers, so changing one value moves
 * the drawing and the hit areas together. The 56 px bottom pad leaves room for the x labels below
 * the plot.
 */
private const val PLOT_LEFT_PAD = 48f
private const val PLOT_RIGHT_PAD = 4f
private const val PLOT_TOP_PAD = 6f
private const val PLOT_BOTTOM_PAD = 56f

private const val TBR_BAR_HEIGHT = 14f
