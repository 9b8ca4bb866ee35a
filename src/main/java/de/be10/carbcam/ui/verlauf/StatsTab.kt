/*
 * Shows statistics for the meals within a chosen time range. StatsTab filters the view model's
 * meals to the range and first shows a cached bundle from the stats repository when the range
 * changes; it then recomputes fresh stats off the main thread and saves them back. The bundle
 * feeds a totals card, a bar chart whose zoom level picks one of five precomputed series through
 * chartFor and whose sums come from chartStatsOf, a category breakdown, top foods and insight
 * lines. Tapping a bar or a category sets state that opens one of the dialogs at the end of
 * StatsTab.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.CachedStatsBundle
import de.be10.carbcam.shared.util.ChartDataPoint
import de.be10.carbcam.shared.util.SharedInsightEngine
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.StatsRange
import de.be10.carbcam.shared.util.StatsZoomLevel
import de.be10.carbcam.ui.components.CarbCamCard
import de.be10.carbcam.ui.components.CarbConsistencyBanner
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import de.be10.carbcam.viewmodel.dayStartOf
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One slice of [PieChart]: its share of the whole (0..1) and its colour. */
data class PieSlice(val fraction: Float, val color: Color)

/** A pie of [slices], clockwise from twelve o'clock; a tap reports the slice's index. */
@Composable
fun PieChart(slices: List<PieSlice>, modifier: Modifier, onSliceTap: (Int) -> Unit) {
    /**
     * Taps are matched to slices by angle; pointerInput is keyed on slices, so a new list restarts
     * the detector with the current fractions.
     */
    Canvas(
        modifier.pointerInput(slices) {
            detectTapGestures { p ->
                val deg = (Math.toDegrees(atan2((p.y - size.height / 2f).toDouble(), (p.x - size.width / 2f).toDouble())) + 450.0) % 360.0
                var acc = 0.0
                // Running slice ends in degrees: fractions 0.25 and 0.75 give ends 90 and 360, so
                // a tap at 120° reports index 1. If the fractions sum to less than 1, a tap past
                // the last end reports nothing. Taps in the canvas corners outside the circle are
                // still matched by their angle.
                slices.forEachIndexed { i, s -> acc += s.fraction * 360.0; if (deg < acc) { onSliceTap(i); return@detectTapGestures } }
            }
        },
    ) {
        // Drawing starts at -90°, twelve o'clock in drawArc's angles, the same origin the tap
        // mapping uses.
        var start = -90f
        slices.forEach { s ->
            drawArc(s.color, start, s.fraction * 360f, useCenter = true)
            start += s.fraction * 360f
        }
    }
}

/** A category row: name, a bar of its meal count against the largest, average carbs and share. */
@Composable
fun CategoryBar(
    name: String,
    count: Int,
    maxCount: Int,
    avgCarbs: Int,
    color: Color,
    pct: Int,
    onClick: () -> Unit,
    onAnalyze: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = CarbCamColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // pct is passed in by the caller and only displayed; count and average carbs likewise.
            Text("$count · Ø $avgCarbs g · $pct %", color = CarbCamColors.textMuted, fontSize = 12.sp)
            TextButton(onClick = onAnalyze) { Text(I18n.analyze, fontSize = 11.sp) }
        }
        Box(Modifier.fillMaxWidth().height(6.dp).background(CarbCamColors.surfaceDim, RoundedCornerShape(3.dp))) {
            // The bar width is count / maxCount, e.g. 3 of 12 fills a quarter; when maxCount is 0
            // the bar is drawn empty instead of dividing by zero.
            Box(Modifier.fillMaxWidth(if (maxCount > 0) count.toFloat() / maxCount else 0f).fillMaxHeight().background(color, RoundedCornerShape(3.dp)))
        }
    }
}

/** Coarse to fine; pinching out moves right, pinching in moves left. */
private val zoomOrder = listOf(StatsZoomLevel.YEAR, StatsZoomLevel.QUARTER, StatsZoomLevel.MONTH, StatsZoomLevel.WEEK, StatsZoomLevel.HOUR)

/**
 * Picks the precomputed series for a zoom level; the when is exhaustive over StatsZoomLevel, so a
 * new level must get a branch here before this compiles.
 */
internal fun chartFor(b: CachedStatsBundle, zoom: StatsZoomLevel): List<ChartDataPoint> = when (zoom) {
    StatsZoomLevel.YEAR -> b.chartDataYear
    StatsZoomLevel.QUARTER -> b.chartDataQuarter
    StatsZoomLevel.MONTH -> b.chartDataMonth
    StatsZoomLevel.WEEK -> b.chartDataWeek
    StatsZoomLevel.HOUR -> b.chartDataHour
}

/** Sums of one chart level, over the periods that hold data. */
internal fun chartStatsOf(points: List<ChartDataPoint>): ZoomableChartStats {
    // A period counts only if it has carbs or kcal; periods with only fat, protein or FPE are left
    // out of every sum and of the period count.
    val withData = points.filter { it.kh > 0f || it.kcal > 0f }
    // Each sum is added up as Double and rounded once at the end, so fractional values are not
    // rounded point by point; the last argument is the number of periods with data.
    return ZoomableChartStats(
        withData.sumOf { it.kh.toDouble() }.roundToInt(), withData.sumOf { it.kcal.toDouble() }.roundToInt(),
        withData.sumOf { it.fpe.toDouble() }.roundToInt(), withData.sumOf { it.fat.toDouble() }.roundToInt(),
        withData.sumOf { it.protein.toDouble() }.roundToInt(), withData.size,
    )
}

/**
 * Today, one year and all time have their own labels; every other range is labelled by its day
 * count, and a null days value shows 0.
 */
private fun rangeLabel(r: StatsRange): String = when (r) {
    StatsRange.TODAY -> I18n.today
    StatsRange.LAST_1Y -> I18n.filterLastYear
    StatsRange.ALL -> I18n.timeRangeAll
    else -> I18n.filterLastNDays(r.days ?: 0)
}

/** The stats tab: totals, the zoomable carb chart, categories, top foods and insights of the meals in a range. */
@Composable
fun StatsTab(vm: VerlaufViewModel, onNavigateTab: (String) -> Unit) {
    // The stats cache repository comes from the application's container, which requires the
    // application to be CarbCamApp.
    val app = LocalContext.current.applicationContext as CarbCamApp
    val repo = app.container.statsCacheRepository
    val state = vm.state.collectAsState()
    // Range and zoom start at the last 30 days and month level, and are kept only for the lifetime
    // of this composition.
    val range = remember { mutableStateOf(StatsRange.LAST_30D) }
    val zoom = remember { mutableStateOf(StatsZoomLevel.MONTH) }
    val bundle = remember { mutableStateOf<CachedStatsBundle?>(null) }
    // popupTod holds the name of the tapped category and barDetail the tapped bar; each non-null
    // value opens its dialog.
    val popupTod = remember { mutableStateOf<String?>(null) }
    val barDetail = remember { mutableStateOf<BarDetail?>(null) }
    val meals = state.value.meals
    // Recomputed when the meal list or the range changes. The cut-off is the start of today minus
    // (days - 1) whole days, so for 7 days it is today's start minus 6 × 86_400_000 ms, which
    // covers today and the six days before. A range without days takes every meal.
    val inRange: List<CarbCamMeal> = remember(meals, range.value) {
        val from = range.value.days?.let { dayStartOf(System.currentTimeMillis()) - (it - 1) * 86_400_000L } ?: Long.MIN_VALUE
        meals.filter { it.createdAtMs >= from }
    }
    // Runs again whenever the filtered list or the range changes, and the previous run is
    // cancelled. A cached bundle is read on IO first so numbers appear quickly, then fresh stats
    // are computed on Default and replace it.
    LaunchedEffect(inRange, range.value) {
        // The cache is read only when the shown bundle belongs to another range; when only the
        // meals changed, the old numbers stay on screen until the fresh bundle arrives.
        if (bundle.value?.rangeKey != range.value.key) bundle.value = withContext(Dispatchers.IO) { repo.load(range.value.key) }
        bundle.value = withContext(Dispatchers.Default) {
            // The fresh bundle is saved through saveStatsBundle before it becomes the shown state.
            computeFreshStats(inRange, range.value.key, 14).also { saveStatsBundle(repo, it) }
        }
    }
    val catColors = CarbCamColors.comparePalette
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(I18n.statistics, color = CarbCamColors.accentBright, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatsRange.entries.forEach { r -> FilterChip(range.value == r, { range.value = r }, { Text(rangeLabel(r)) }) }
        }
        val b = bundle.value
        // Until any bundle exists, only the title, the range chips and a computing note are shown;
        // return@Column ends the column's content here.
        if (b == null) { Text(I18n.statsComputing, color = CarbCamColors.textMuted); return@Column }
        // An empty range still draws the cards below, with whatever totals the bundle holds.
        if (b.mealsCount == 0) Text(I18n.noMealsYet, color = CarbCamColors.textMuted)
        val st = b.stats
        CarbCamCard(I18n.statTotal) {
            Text("${st.totalMeals} × · ${st.totalCarbs} g ${I18n.carbs} · ${st.totalKcal} kcal", fontWeight = FontWeight.Bold)
            Text("${I18n.perDayUpper}: ${st.avgCarbsPerDay} g · ${st.avgKcalPerDay} kcal · F ${st.avgFatPerDay} g · P ${st.avgProteinPerDay} g",
                color = CarbCamColors.textSecondary, fontSize = 13.sp)
            Text("Ø ${st.avgCarbsPerMeal} g / ${st.avgKcalPerMeal} kcal · ${st.totalDays} ${I18n.nDays}", color = CarbCamColors.textSecondary, fontSize = 13.sp)
        }
        CarbCamCard {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                zoomOrder.forEach { z -> FilterChip(zoom.value == z, { zoom.value = z }, { Text(SharedI18n.statsZoomLabel(z.name)) }) }
            }
            val points = chartFor(b, zoom.value)
            // The tallest bar sets the scale; it is at least 1, so all-zero or empty data gives
            // height fractions of 0 instead of dividing by zero.
            val maxKh = points.maxOfOrNull { it.kh }?.coerceAtLeast(1f) ?: 1f
            Row(
                Modifier.fillMaxWidth().height(140.dp).pointerInput(Unit) {
                    // The running product of pinch factors; it lives in the detector's coroutine,
                    // so it carries across gestures until a step resets it.
                    var acc = 1f
                    detectTransformGestures { _, _, z, _ ->
                        acc *= z
                        val i = zoomOrder.indexOf(zoom.value)
                        // A cumulative spread past 1.25× steps one level finer and a squeeze below
                        // 0.8× one level coarser, e.g. factors 1.1, 1.1, 1.1 reach 1.331 on the
                        // third event. Each step resets the product, so one long pinch can pass
                        // several levels. At either end of zoomOrder the level stays the same, but
                        // the product still resets.
                        if (acc > 1.25f) { if (i < zoomOrder.lastIndex) zoom.value = zoomOrder[i + 1]; acc = 1f }
                        if (acc < 0.8f) { if (i > 0) zoom.value = zoomOrder[i - 1]; acc = 1f }
                    }
                },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The share denominator is at least 1, so an all-zero chart shows 0 % instead of
                // NaN.
                val total = points.sumOf { it.kh.toDouble() }.coerceAtLeast(1.0)
                points.forEach { p ->
                    Box(
                        Modifier.weight(1f).fillMaxHeight(p.kh / maxKh).background(CarbCamColors.chartKH, RoundedCornerShape(2.dp)).clickable {
                            // A tapped bar opens a detail with its label, rounded grams and its
                            // share of the visible total, e.g. 30 g of 120 g gives 25 %.
                            barDetail.value = BarDetail(p.label, I18n.carbs, "${p.kh.roundToInt()} g", 1, (p.kh * 100 / total).roundToInt())
                        },
                    )
                }
            }
            val cs = chartStatsOf(points)
            Text("${cs.totalKh} g · ${cs.totalKcal} kcal · Ø ${cs.avgKh} g / ${cs.avgKcal} kcal (${cs.periodsWithData})",
                color = CarbCamColors.textMuted, fontSize = 12.sp)
            Text(I18n.pinchToZoomHint, color = CarbCamColors.textVeryDim, fontSize = 11.sp)
        }
        val breakdown = st.categoryBreakdown
        // breakdown.maxOf would throw on an empty list; the isNotEmpty check rules that out.
        if (breakdown.isNotEmpty()) CarbCamCard(I18n.category) {
            // TimeDistributionCardContent returns a composable that is invoked at once; its
            // callback asks the view model for cluster hints over the given number of days.
            TimeDistributionCardContent(
                breakdown, breakdown.sumOf { it.count }, catColors, popupTod, breakdown.maxOf { it.count },
                { days, _ -> vm.loadClusterHints(days) },
            )()
        }
        if (st.topFoods.isNotEmpty()) CarbCamCard(I18n.topFoods) {
            st.topFoods.forEach { f -> Text("${f.name} · ${f.count} ×", fontSize = 13.sp) }
        }
        state.value.clusterHints.forEach { h -> Text(h.toString(), color = CarbCamColors.textSecondary, fontSize = 12.sp) }
        // The consistency banner is shown only when the range holds at least five meals.
        if (inRange.size >= 5) CarbConsistencyBanner(inRange)
        // Insights are recomputed only when the sample map changes, not on every recomposition.
        val insights = remember(state.value.insightSamples) { SharedInsightEngine.compute(state.value.insightSamples.values.toList()) }
        insights.forEach { i -> Text("• ${i.titleKey} ${i.bodyArgs.joinToString(" ")}", color = CarbCamColors.textSecondary, fontSize = 12.sp) }
        state.value.profileChangeComparison?.let { c -> Text("${I18n.doctorChangeTitle}: ${c.verdict}", color = CarbCamColors.textSecondary) }
    }
    // The popup looks the category up again by name in the current bundle; if a newer bundle lacks
    // it, the dialog shows only the title.
    popupTod.value?.let { name ->
        val cat = bundle.value?.stats?.categoryBreakdown?.firstOrNull { it.name == name }
        AlertDialog(
            onDismissRequest = { popupTod.value = null },
            title = { Text(name) },
            text = { cat?.let { Text("${it.count} × · Ø ${it.avgCarbs} g · ${it.avgKcal} kcal · F ${it.avgFat} g · P ${it.avgProtein} g") } },
            confirmButton = { TextButton(onClick = { popupTod.value = null }) { Text(I18n.close) } },
        )
    }
    // The bar detail dialog is labelled with the range selected at the time it is shown.
    barDetail.value?.let { d ->
        AlertDialog(
            onDismissRequest = { barDetail.value = null },
            text = { NutrientPerTimeCardDetailContent(d, rangeLabel(range.value)) },
            confirmButton = { TextButton(onClick = { barDetail.value = null }) { Text(I18n.close) } },
        )
    }
}
