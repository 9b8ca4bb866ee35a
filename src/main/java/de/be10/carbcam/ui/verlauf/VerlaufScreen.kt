/*
 * Builds the history list and everything it opens. VerlaufScreen filters the view model's meals by
 * the search query and lays them out in a lazy list: a header, then optional rows (filter field,
 * multi-select actions, message, hints, empty state or consistency banner). Each day follows with
 * a header built from mealsByDay and dayAggOf and the runs from groupRuns; a run of several
 * grouped meals shows a GroupedMealCard, and its MealRows only when expanded. rowIndexOf repeats
 * this row layout to find a jump target's index, so both must change together. Local state tracks
 * which sheet or dialog is open; the view model owns meals, selection, collapsed days and
 * messages.
 */
package de.be10.carbcam.ui.verlauf

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.ui.components.CarbConsistencyBanner
import de.be10.carbcam.ui.components.ShareMealSheet
import de.be10.carbcam.ui.components.dataUrlToModel
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import de.be10.carbcam.viewmodel.dayStartOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** List position and selection before a jump, so the jump can be undone. */
data class JumpSnapshot(val index: Int, val offset: Int, val selectedNsId: String?)

/** ARGB colours of the meals picked in multi-select, in selection order. */
val meal_color_palette: List<Long> = listOf(0xFF4FC3F7, 0xFFFFB74D, 0xFF81C784, 0xFFE57373, 0xFFBA68C8, 0xFFFFF176)

/** A journal entry with insulin but no food and no carbs. */
val CarbCamMeal.isBolusOnly: Boolean get() = foods.isEmpty() && aiCarbs == 0 && (userCarbs ?: 0) == 0

/** "Heute", "Gestern" or the weekday and date of the day that holds [ms]. */
fun dayLabelFor(ms: Long, nowMs: Long = System.currentTimeMillis()): String {
    // Whole days between the two day starts; dividing as Double and rounding absorbs a difference
    // that is an hour off, e.g. 82_800_000 ms gives 0.958, which rounds to 1.
    val days = ((dayStartOf(nowMs) - dayStartOf(ms)) / 86_400_000.0).let { Math.round(it) }
    // Every other count, including negative counts for future days, gets the German
    // weekday-and-date format.
    return when (days) {
        0L -> I18n.today
        1L -> I18n.yesterday
        else -> SimpleDateFormat("EEE dd.MM.yyyy", Locale.GERMAN).format(Date(ms))
    }
}

/** The days of the list, newest first, each with its meals in list order. */
internal fun mealsByDay(meals: List<CarbCamMeal>): List<Pair<Long, List<CarbCamMeal>>> =
    meals.groupBy { dayStartOf(it.createdAtMs) }.toList()

/** Consecutive meals that share a group id form one run; a meal without one stands alone. */
internal fun groupRuns(meals: List<CarbCamMeal>): List<List<CarbCamMeal>> {
    // Only adjacent meals merge: A(g1), B(g1), C(no group), D(g1) gives [A, B], [C], [D], so a
    // group split by another meal forms two runs.
    val out = mutableListOf<MutableList<CarbCamMeal>>()
    for (m in meals) {
        val last = out.lastOrNull()
        // A meal with a null group id always starts a new run, even right after another ungrouped
        // meal.
        if (m.groupId != null && last != null && last.first().groupId == m.groupId) last += m else out += mutableListOf(m)
    }
    return out
}

/**
 * Day totals for the header: carbs prefer the user value over the AI value, missing nutrients
 * count as 0, and similar counts the meals that have at least one similar meal, e.g. counts {a: 2,
 * b: 0} give 1.
 */
internal fun dayAggOf(meals: List<CarbCamMeal>, similarCounts: Map<Long, Int>) = DayAgg(
    count = meals.size,
    carbsG = meals.sumOf { it.userCarbs ?: it.aiCarbs },
    similar = meals.count { (similarCounts[it.createdAtMs] ?: 0) > 0 },
    kcal = meals.sumOf { it.kcal ?: 0 },
    fatG = meals.sumOf { it.totalFatG ?: 0 },
    proteinG = meals.sumOf { it.totalProteinG ?: 0 },
    fpeG = meals.sumOf { it.fpeCarbsG ?: 0 },
)

/** A bracket on the left edge that ties the rows of one group together. */
internal fun Modifier.groupBracket(pos: GroupBracketPos): Modifier = drawBehind {
    val x = 2.dp.toPx()
    val w = 3.dp.toPx()
    val top = if (pos == GroupBracketPos.Top || pos == GroupBracketPos.Full) 8.dp.toPx() else 0f
    val bottom = if (pos == GroupBracketPos.Bottom || pos == GroupBracketPos.Full) size.height - 8.dp.toPx() else size.height
    drawLine(CarbCamColors.accentBright, Offset(x, top), Offset(x, bottom), w)
}

/**
 * Day header: the day label, meal count and carbs (plus the similar count) and a collapse arrow.
 * Tapping the row calls onHeaderClick, and pressing the count text goes through daySectionPress
 * with an 800 ms threshold, which receives the state that controls the nutrient totals line.
 */
@Composable
internal fun DaySectionHeader(
    createdAtMs: Long,
    count: Int,
    carbsG: Int,
    similar: Int,
    kcal: Int,
    fatG: Int,
    proteinG: Int,
    fpeG: Int,
    isCollapsed: Boolean,
    onToggleCollapse: () -> Unit,
    onHeaderClick: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pressActive = remember { mutableStateOf(false) }
    val pressProgress = remember { mutableStateOf(0f) }
    val showTotals = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onHeaderClick), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(dayLabelFor(createdAtMs), color = CarbCamColors.accentBright, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // While a press is active the count text turns amber as feedback.
            Text("$count · ${carbsG} g" + if (similar > 0) " · $similar ${I18n.similar}" else "",
                color = if (pressActive.value) CarbCamColors.accentAmber else CarbCamColors.textSecondary, fontSize = 12.sp,
                modifier = Modifier.pointerInput(createdAtMs) {
                    awaitEachGesture { daySectionPress(scope, pressActive, 800, onHeaderClick, pressProgress, showTotals) }
                })
            IconButton(onClick = onToggleCollapse, modifier = Modifier.size(32.dp)) {
                Icon(if (isCollapsed) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp, null, tint = CarbCamColors.textMuted)
            }
        }
        // The totals line stays visible until it is tapped, which hides it again.
        if (showTotals.value) {
            Text("$kcal kcal · F $fatG g · P $proteinG g · FPE $fpeG g", color = CarbCamColors.textMuted, fontSize = 11.sp,
                modifier = Modifier.clickable { showTotals.value = false })
        }
    }
}

/**
 * Folded card for a group run: the time of the given createdAtMs, the member count and the summed
 * carbs; tapping toggles expansion, and the arrow points up while the group is open.
 */
@Composable
internal fun GroupedMealCard(createdAtMs: Long, size: Int, totalCarbs: Int, expanded: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp, top = 4.dp, bottom = 4.dp)
            .background(CarbCamColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onToggle).padding(12.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(createdAtMs)), color = CarbCamColors.textMuted, fontSize = 12.sp)
        Text("  $size × · $totalCarbs g", color = CarbCamColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        Icon(if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null, tint = CarbCamColors.textMuted)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MealRow(
    meal: CarbCamMeal,
    isSelected: Boolean,
    multiSelectMode: Boolean,
    isChecked: Boolean,
    multiSelectColor: Color?,
    isJumpHighlighted: Boolean,
    hasViewedFromScan: Boolean,
    onJumpHighlightExpired: () -> Unit,
    similarCount: Int,
    photos: List<String>,
    onTap: () -> Unit,
    onSimilarTap: () -> Unit,
    onContextMenu: () -> Unit,
    onPhotoTap: (Int) -> Unit,
    onDetailsTap: () -> Unit,
    onNsPendingTap: () -> Unit,
    bgMealQuality: String?,
    onEnsureSpikeQuality: () -> Unit,
) {
    // Keyed on createdAtMs, so the quality request runs once per meal shown in this row and is not
    // repeated on recomposition.
    LaunchedEffect(meal.createdAtMs) { onEnsureSpikeQuality() }
    // The highlight of a jump target fades after 2.5 s, or after 4 s when the meal was viewed from a scan.
    if (isJumpHighlighted) LaunchedEffect(meal.createdAtMs) { kotlinx.coroutines.delay(if (hasViewedFromScan) 4000 else 2500); onJumpHighlightExpired() }
    // Border colour priority: a checked meal in multi-select uses its palette colour (bright
    // accent without one), then the jump highlight, then selection, otherwise the plain border.
    val border = when {
        multiSelectMode && isChecked -> multiSelectColor ?: CarbCamColors.accentBright
        isJumpHighlighted -> CarbCamColors.accentAmber
        isSelected -> CarbCamColors.accentBright
        else -> CarbCamColors.border
    }
    // Any quality string other than good, ok or bad, including null, shows a dim dot.
    val qualityColor = when (bgMealQuality) {
        "good" -> CarbCamColors.accentGreen
        "ok" -> CarbCamColors.accentAmber
        "bad" -> CarbCamColors.accentRed
        else -> CarbCamColors.textVeryDim
    }
    Column(
        Modifier.fillMaxWidth().padding(start = 10.dp, top = 3.dp, bottom = 3.dp)
            .background(CarbCamColors.surface, RoundedCornerShape(12.dp))
            .border(if (isSelected || isChecked || isJumpHighlighted) 2.dp else 1.dp, border, RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onTap, onLongClick = onContextMenu)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(qualityColor, RoundedCornerShape(5.dp)))
            Text("  " + SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(meal.createdAtMs)), color = CarbCamColors.textMuted, fontSize = 12.sp)
            Text("  ${meal.userCarbs ?: meal.aiCarbs} g", color = CarbCamColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // A meal whose save is still pending shows a cloud-off button that opens the
            // retry/delete dialog.
            if (meal.nsPending) {
                IconButton(onClick = onNsPendingTap, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.CloudOff, I18n.retry, tint = CarbCamColors.accentOrange)
                }
            }
            IconButton(onClick = onDetailsTap, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Info, I18n.details, tint = CarbCamColors.textMuted)
            }
            if (similarCount > 0) {
                TextButton(onClick = onSimilarTap) { Text("$similarCount ${I18n.similar}", fontSize = 12.sp) }
            }
        }
        Text(meal.foods.joinToString(", ") { it.name }, color = CarbCamColors.textSecondary, fontSize = 13.sp, maxLines = 2)
        meal.userNote?.let { Text(it, color = CarbCamColors.textMuted, fontSize = 12.sp) }
        if (photos.isNotEmpty()) {
            // Photos load through dataUrlToModel; tapping one passes its index, so the pager opens
            // on that photo.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 6.dp)) {
                itemsIndexed(photos) { i, url ->
                    AsyncImage(dataUrlToModel(url), null, Modifier.size(56.dp).clickable { onPhotoTap(i) }, contentScale = ContentScale.Crop)
                }
            }
        }
    }
}

/**
 * The history tab: meals by day (groups folded into one card), the meal sheet with its BG curve,
 * multi-select, the context menu and the dialogs it opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerlaufScreen(onNavigateTab: (String) -> Unit, vm: VerlaufViewModel) {
    // The action bus used by the context menu comes from the application's container, which
    // requires the application to be CarbCamApp.
    val app = LocalContext.current.applicationContext as CarbCamApp
    val state = vm.state.collectAsState()
    val settings = vm.settings.collectAsState()
    // Units default to mg while settings are still null.
    val units = settings.value?.nsUnits ?: "mg"
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // bgSheetMeal and similarSheetMeal open the same bottom sheet; if both are set, the BG meal is
    // shown.
    val bgSheetMeal = remember { mutableStateOf<CarbCamMeal?>(null) }
    val similarSheetMeal = remember { mutableStateOf<CarbCamMeal?>(null) }
    val allowHideBg = remember { mutableStateOf(true) }
    val photoModalFor = remember { mutableStateOf<CarbCamMeal?>(null) }
    val photoModalInitialIndex = remember { mutableStateOf(0) }
    val detailsFor = remember { mutableStateOf<CarbCamMeal?>(null) }
    val nsPendingFor = remember { mutableStateOf<CarbCamMeal?>(null) }
    val jumpHistory = remember { mutableStateOf(emptyList<JumpSnapshot>()) }
    val filterPanelOpen = remember { mutableStateOf(false) }
    val showBilderbuch = remember { mutableStateOf(false) }
    val noteFor = remember { mutableStateOf<CarbCamMeal?>(null) }
    val shareFor = remember { mutableStateOf<CarbCamMeal?>(null) }
    val deleteFor = remember { mutableStateOf<List<CarbCamMeal>?>(null) }
    val query = remember { mutableStateOf("") }
    // Expansion per group run, keyed by group id or, for runs without one, by the first meal's
    // createdAtMs; it lives only in this composition.
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
    // derivedStateOf filters again only when the query or the meals change. The query is trimmed
    // and lowercased, so " Apfel " matches a food named "Apfelkuchen" or a note containing
    // "apfel".
    val filteredMeals = remember {
        derivedStateOf {
            val q = query.value.trim().lowercase()
            if (q.isEmpty()) state.value.meals
            else state.value.meals.filter { m -> m.foods.any { q in it.name.lowercase() } || q in m.userNote.orEmpty().lowercase() }
        }
    }
    val s = state.value

    // Keyed on the jump target, so it runs each time a new target is set; setting the same target
    // again does not run it.
    LaunchedEffect(s.jumpMealCreatedAtMs) {
        val target = s.jumpMealCreatedAtMs ?: return@LaunchedEffect
        val empty = s.meals.isEmpty() && !s.refreshing && !s.isLoading
        // lead must equal the number of rows above the day sections: the header plus each optional
        // row that is present. Each condition mirrors one item block below, including the choice
        // between the empty state and the banner; e.g. header, open filter and a message give lead
        // 3.
        val lead = 1 + listOf(
            filterPanelOpen.value,
            s.multiSelectMode && s.selectedIds.isNotEmpty(),
            (s.error ?: s.infoMessage ?: s.toastFailed) != null,
            s.clusterHints.isNotEmpty(),
            if (empty) settings.value != null else s.meals.size >= 5,
        ).count { it }
        // Uses the same filtered list the rows come from; -1 means the target has no row (filtered
        // out or in a collapsed day) and nothing scrolls.
        val idx = rowIndexOf(filteredMeals.value, target, s.collapsedDays, expandedGroups, lead)
        if (idx >= 0) listState.animateScrollToItem(idx)
    }
    // Zero means no request; each new timestamp scrolls back to the top.
    LaunchedEffect(s.scrollToTopRequestMs) { if (s.scrollToTopRequestMs > 0) listState.scrollToItem(0) }
    // Cluster hints are requested once when the screen enters composition.
    LaunchedEffect(Unit) { vm.loadClusterHints(14) }

    PullToRefreshBox(isRefreshing = s.refreshing, onRefresh = { vm.refresh() }, modifier = Modifier.fillMaxSize()) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            item(key = "header") {
                // The header receives the number of active filters, 0 or 1 depending on whether
                // the query is blank.
                VerlaufScreenItemContent(state, vm, filteredMeals, filterPanelOpen, if (query.value.isBlank()) 0 else 1, showBilderbuch)
            }
            if (filterPanelOpen.value) item(key = "filter") {
                OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = { Text(I18n.searchPlaceholder) }, singleLine = true)
            }
            if (s.multiSelectMode && s.selectedIds.isNotEmpty()) item(key = "multi") {
                Row {
                    TextButton(onClick = { vm.startCompare() }, enabled = s.selectedIds.size >= 2) { Text(I18n.compare) }
                    TextButton(onClick = { deleteFor.value = s.selectedMeals() }) { Text(I18n.delete, color = CarbCamColors.accentRed) }
                }
            }
            (s.error ?: s.infoMessage ?: s.toastFailed)?.let { msg ->
                item(key = "msg") { Text(msg, color = CarbCamColors.accentOrange, fontSize = 13.sp, modifier = Modifier.clickable { vm.dismissMessage() }) }
            }
            if (s.clusterHints.isNotEmpty()) item(key = "hints") {
                Column { s.clusterHints.forEach { h -> Text(h.toString(), color = CarbCamColors.textSecondary, fontSize = 12.sp) } }
            }
            if (s.meals.isEmpty() && !s.refreshing && !s.isLoading) {
                // The empty state waits for settings, then wraps them in a state remembered per
                // settings value.
                settings.value?.let { cfg -> item(key = "empty") { VerlaufItemContent(remember(cfg) { mutableStateOf(cfg) }) } }
            } else if (s.meals.size >= 5) item(key = "consistency") { CarbConsistencyBanner(s.meals) }
            // Row keys are built from the day start, the group key and nsId; the lazy list
            // requires every key to be unique, so two meals with the same nsId would clash.
            for ((day, meals) in mealsByDay(filteredMeals.value)) {
                val collapsed = day in s.collapsedDays
                item(key = "day-$day") {
                    with(DayHeaderContent(meals.first(), dayAggOf(meals, s.similarCounts), collapsed, vm, day)) { Content() }
                }
                // A collapsed day shows only its header; rowIndexOf skips the same rows.
                if (collapsed) continue
                for (run in groupRuns(meals)) {
                    // Runs without a group id are keyed by the first meal's time, so every run has
                    // a key. real is true only for runs of two or more, so a group with a single
                    // meal in this day gets no card.
                    val grpKey = run.first().groupId ?: run.first().createdAtMs.toString()
                    val real = run.size > 1
                    val grpExpanded = expandedGroups[grpKey] == true
                    if (real) item(key = "grp-$grpKey") {
                        with(GroupCardContent(grpExpanded, run.first(), run, grpKey, expandedGroups)) { Content() }
                    }
                    // A folded group shows only its card.
                    if (real && !grpExpanded) continue
                    run.forEachIndexed { i, meal ->
                        item(key = "meal-${meal.nsId}") {
                            // The returned composable is invoked with the LazyItemScope; i ==
                            // run.lastIndex tells the item it is the last meal of its run.
                            VerlaufScreenMealItem(
                                meal, real, grpExpanded, i == run.lastIndex, state, vm, units, listState, bgSheetMeal,
                                similarSheetMeal, photoModalInitialIndex, photoModalFor, detailsFor, nsPendingFor, settings, jumpHistory,
                            )(this)
                        }
                    }
                }
            }
        }
    }

    // Dismissing the sheet clears both openers, so the next tap on either button opens it fresh.
    val sheetMeal = bgSheetMeal.value ?: similarSheetMeal.value
    if (sheetMeal != null) {
        // Similar meals load only when the sheet was opened from the similar button, and again if
        // the meal or the opener changes.
        LaunchedEffect(sheetMeal.createdAtMs, similarSheetMeal.value) { if (similarSheetMeal.value != null) vm.loadSimilarMeals(sheetMeal) }
        ModalBottomSheet(
            onDismissRequest = { bgSheetMeal.value = null; similarSheetMeal.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = CarbCamColors.background,
        ) {
            // The sheet's close button clears whichever state opened it.
            val opener = if (bgSheetMeal.value != null) bgSheetMeal else similarSheetMeal
            VerlaufSheetContent(sheetMeal, allowHideBg, opener, units, vm, listState, state, settings, jumpHistory, detailsFor)
        }
    }

    s.contextMenuMeal?.let { meal ->
        val photos = s.photos[meal.createdAtMs].orEmpty()
        AlertDialog(
            onDismissRequest = { vm.dismissContextMenu() },
            title = { Text(meal.foods.joinToString(", ") { it.name }.ifBlank { dayLabelFor(meal.createdAtMs) }) },
            text = {
                Column {
                    // Photo strings are parsed to Uris for the edit action, after the menu is
                    // dismissed.
                    TextButton(onClick = { vm.dismissContextMenu(); vm.startEdit(MealActionBus.Action.EditInScan(meal, photos.map(Uri::parse))) }) { Text(I18n.editInScan) }
                    // Feedback is posted to the shared action bus and then the feedback tab is
                    // selected.
                    TextButton(onClick = {
                        vm.dismissContextMenu()
                        app.container.mealActionBus.post(MealActionBus.Action.FeedbackFor(meal, photos.map(Uri::parse)))
                        onNavigateTab("feedback")
                    }) { Text(I18n.feedback) }
                    TextButton(onClick = { vm.dismissContextMenu(); shareFor.value = meal }) { Text(I18n.shareMeal) }
                    TextButton(onClick = { vm.dismissContextMenu(); noteFor.value = meal }) { Text(I18n.mealNoteSection) }
                    // A single delete goes through the same confirmation dialog as a multi-select
                    // delete.
                    TextButton(onClick = { vm.dismissContextMenu(); deleteFor.value = listOf(meal) }) { Text(I18n.deleteMeal, color = CarbCamColors.accentRed) }
                }
            },
            confirmButton = { TextButton(onClick = { vm.dismissContextMenu() }) { Text(I18n.cancel) } },
        )
    }

    // Confirmation for one or many meals; deleteMeals runs only on confirm, and the dialog is
    // closed before it starts.
    deleteFor.value?.let { meals ->
        AlertDialog(
            onDismissRequest = { deleteFor.value = null },
            title = { Text(I18n.deleteMeal) },
            text = { Text("${meals.size} × ${I18n.deleteFromNs}") },
            confirmButton = { TextButton(onClick = { deleteFor.value = null; vm.deleteMeals(meals) }) { Text(I18n.delete, color = CarbCamColors.accentRed) } },
            dismissButton = { TextButton(onClick = { deleteFor.value = null }) { Text(I18n.cancel) } },
        )
    }

    noteFor.value?.let { meal ->
        val text = remember(meal.nsId) { mutableStateOf(meal.userNote.orEmpty()) }
        AlertDialog(
            onDismissRequest = { noteFor.value = null },
            title = { Text(I18n.mealNoteSection) },
            text = { OutlinedTextField(text.value, { text.value = it.take(50) }, placeholder = { Text(I18n.mealNoteHint) }) },
            confirmButton = {
                TextButton(onClick = { scope.launch { SaveMealNote(vm, meal)(text.value); noteFor.value = null } }) { Text(I18n.save) }
            },
            dismissButton = { TextButton(onClick = { noteFor.value = null }) { Text(I18n.cancel) } },
        )
    }

    shareFor.value?.let { meal -> ShareMealSheet(meal, s.photos[meal.createdAtMs].orEmpty()) { shareFor.value = null } }

    // Every action in the pending-save dialog closes it first, then retries or deletes that one
    // meal.
    nsPendingFor.value?.let { meal ->
        NsPendingDetailDialog(
            meal,
            onClose = { nsPendingFor.value = null },
            onRetry = { nsPendingFor.value = null; vm.retryPendingSave(meal) },
            onDelete = { nsPendingFor.value = null; vm.deleteMeals(listOf(meal)) },
        )
    }

    detailsFor.value?.let { meal ->
        AlertDialog(
            onDismissRequest = { detailsFor.value = null },
            title = { Text(I18n.details) },
            text = {
                Column {
                    meal.foods.forEach { f -> Text("${f.name}: ${f.portionG} g · ${f.carbsG} g ${I18n.carbs}", fontSize = 13.sp) }
                    meal.locationName?.let { Text(it, color = CarbCamColors.textMuted, fontSize = 12.sp) }
                    // For a meal whose nsId is still a local pending id, the last sync error is
                    // shown, or nothing if there is none.
                    if (SharedLocalMealId.isPendingId(meal.nsId)) Text(meal.nsLastError.orEmpty(), color = CarbCamColors.accentOrange, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { detailsFor.value = null }) { Text(I18n.close) } },
        )
    }

    // Each photo of the meal becomes a (url, 0, meal) triple; single mode shows only the image.
    photoModalFor.value?.let { meal -> PhotoPagerDialog(s.photos[meal.createdAtMs].orEmpty().map { Triple(it, 0, meal) }, photoModalInitialIndex.value, vm, state, true) { photoModalFor.value = null } }

    if (showBilderbuch.value) {
        // Picture book: every meal contributes its photos with their index, or one entry with an
        // empty url when it has none, so each meal still gets a page.
        val items = s.meals.flatMap { m -> (s.photos[m.createdAtMs] ?: listOf("")).mapIndexed { i, url -> Triple(url, i, m) } }
        PhotoPagerDialog(items, 0, vm, state, false) { showBilderbuch.value = false }
    }

    // Any day analysis state other than Idle opens this dialog; Loading and any other state fall
    // through to the analysing text.
    if (s.dayAnalysis != VerlaufViewModel.BgAnalysisState.Idle) {
        AlertDialog(
            onDismissRequest = { vm.clearDayAnalysis() },
            title = { Text("${I18n.bgAnalysis}: ${s.dayAnalysisLabel.orEmpty()}") },
            text = {
                when (val a = s.dayAnalysis) {
                    is VerlaufViewModel.BgAnalysisState.Success -> Text(a.text, fontSize = 13.sp)
                    is VerlaufViewModel.BgAnalysisState.Error -> Text(a.message, color = CarbCamColors.accentRed)
                    else -> Text(I18n.analyzing)
                }
            },
            confirmButton = { TextButton(onClick = { vm.clearDayAnalysis() }) { Text(I18n.close) } },
        )
    }
}

/** Index in the list of the row of the meal at [createdAtMs], after [lead] rows; a folded group yields its card. */
private fun rowIndexOf(meals: List<CarbCamMeal>, createdAtMs: Long, collapsed: Set<Long>, expanded: Map<String, Boolean>, lead: Int): Int {
    // Walks the same rows as the LazyColumn: one per day header, one per real group card and one
    // per visible meal. After idx++ for a day, idx points at the row below that header. With lead
    // 2 and a day holding a folded group and then a lone meal, the header sits at 2, the card at 3
    // and the lone meal at 4.
    var idx = lead
    for ((day, dayMeals) in mealsByDay(meals)) {
        idx++
        if (day in collapsed) continue
        for (run in groupRuns(dayMeals)) {
            val grpKey = run.first().groupId ?: run.first().createdAtMs.toString()
            val real = run.size > 1
            val open = expanded[grpKey] == true
            val i = run.indexOfFirst { it.createdAtMs == createdAtMs }
            if (real) {
                // A target inside a folded group returns the card's index, because its meal rows
                // are not in the list.
                if (i >= 0 && !open) return idx
                idx++
                if (!open) continue
            }
            // In an open group or a single-meal run, the target's row is its offset within the
            // run.
            if (i >= 0) return idx + i
            idx += run.size
        }
    }
    // -1 when the target is not in the list or its day is collapsed.
    return -1
}

/** Full-screen photo pager: one meal's photos, or the picture book of all meals. */
@Composable
private fun PhotoPagerDialog(
    items: List<Triple<String, Int, CarbCamMeal>>,
    initial: Int,
    vm: VerlaufViewModel,
    state: androidx.compose.runtime.State<VerlaufViewModel.UiState>,
    single: Boolean,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the black pager fill the whole screen.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The initial page is clamped into range; an empty list clamps to 0, and the pager
            // then has no pages.
            val pager = rememberPagerState(initialPage = initial.coerceIn(0, (items.size - 1).coerceAtLeast(0))) { items.size }
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                if (single) AsyncImage(dataUrlToModel(items[page].first), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else AllMealsGalleryPageContent(items, vm, state)(this, page)
            }
            // The caption follows the current page, showing its meal's day and foods; with no
            // items nothing is shown.
            items.getOrNull(pager.currentPage)?.let { (_, _, meal) ->
                Text(dayLabelFor(meal.createdAtMs) + " · " + meal.foods.joinToString(", ") { it.name }, color = Color.White,
                    modifier = Modifier.padding(16.dp))
            }
        }
    }
}

