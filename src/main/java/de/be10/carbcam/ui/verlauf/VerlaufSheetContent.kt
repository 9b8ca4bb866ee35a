/*
 * Draws the body of a sheet that shows one meal's blood-glucose curve. A header row shows the meal
 * time, carbs and food names next to a close button, and below it a scrolling InlineMealGraph is
 * fed from the view model's current UiState and settings. The sheet's visibility lives in
 * caller-owned state. Closing the sheet and jumping to another meal both set allowHideBg to true
 * and clear bgSheetMeal. A jump also pushes the current list position onto jumpHistory before
 * calling vm.jumpToMeal, and meal details are requested by writing the meal into detailsFor.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.components.ThemedDialogSystemBars
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every MutableState parameter is owned by the caller, so writes here change state outside this
 * composable rather than local state.
 */
@Composable
internal fun ColumnScope.VerlaufSheetContent(
    meal: CarbCamMeal,
    allowHideBg: MutableState<Boolean>,
    bgSheetMeal: MutableState<CarbCamMeal?>,
    units: String,
    vm: VerlaufViewModel,
    listState: LazyListState,
    uiState: State<VerlaufViewModel.UiState>,
    settingsState: State<CarbCamSettings?>,
    jumpHistory: MutableState<List<JumpSnapshot>>,
    detailsFor: MutableState<CarbCamMeal?>,
) {
    ThemedDialogSystemBars()
    // Only the status-bar inset is applied here; the navigation-bar inset is applied to the inner
    // scrolling column, so the header sits below the status bar while the graph content clears the
    // navigation bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on createdAtMs, so the pattern "dd.MM. HH:mm" is formatted again only when the
            // timestamp changes, not on every recomposition.
            val time = remember(meal.createdAtMs) {
                SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date(meal.createdAtMs))
            }
            // takeIf turns a blank join into null. An empty foods list joins to "" and gives null,
            // so the second header line is not shown.
            val foodNames = remember(meal.foods) {
                meal.foods.joinToString(", ") { it.name }.takeIf { !it.isBlank() }
            }
            // A user-entered value takes precedence over the AI estimate; if both are null, carbs
            // is null and is passed to the header as null.
            val carbs = meal.userCarbs ?: meal.aiCarbs
            // weight(1f) lets the text column take all the remaining width, which keeps the close
            // button pinned to the row's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    I18n.bgCurveHeader(time, carbs),
                    color = CarbCamColors.accentBright,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
                if (!foodNames.isNullOrBlank()) {
                    Text(
                        foodNames,
                        color = CarbCamColors.textSecondary,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // allowHideBg is set to true before bgSheetMeal is cleared, following the same order
            // as the jump callback below.
            IconButton(
                onClick = {
                    allowHideBg.value = true
                    bgSheetMeal.value = null
                },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            // Arguments are positional, so their order must match InlineMealGraph's parameter list
            // exactly. The analysis flag is true unless settings explicitly say false, which means
            // it counts as enabled while settings are still null.
            InlineMealGraph(
                meal,
                groupDosesFor(meal, uiState.value.meals),
                true,
                uiState.value.bgLoading,
                uiState.value.bgData,
                uiState.value.boluses,
                uiState.value.carbsExtra,
                uiState.value.tbrs,
                uiState.value.basalProfile,
                units,
                uiState.value.bgAnalysis,
                settingsState.value?.bgAnalysisEnabled != false,
                { vm.loadBgAnalysis(false) },
                { vm.loadBgAnalysis(true) },
                { vm.loadBgAnalysis(true, true) },
                { vm.loadSimilarMeals(meal) },
                uiState.value.similarMeals,
                uiState.value.similarSelectedIds,
                uiState.value.similarCompareSeries,
                uiState.value.similarCompareMarkers,
                uiState.value.similarCompareLoading,
                { id -> vm.toggleSimilarSelect(id) },
                { vm.loadSimilarCompareSeries() },
                { id ->
                    allowHideBg.value = true
                    // The sheet is closed before the jump so the list underneath can scroll to the
                    // target meal.
                    bgSheetMeal.value = null
                    // Remember the current list position so the jump can be undone.
                    jumpHistory.value = jumpHistory.value + JumpSnapshot(
                        listState.firstVisibleItemIndex,
                        listState.firstVisibleItemScrollOffset,
                        uiState.value.selectedMeal?.nsId,
                    )
                    // The jump runs only after the snapshot is stored, so the snapshot holds the
                    // position and selected meal from before the jump.
                    vm.jumpToMeal(id)
                },
                { m -> detailsFor.value = m },
                uiState.value.photos,
                uiState.value.nsProfile,
                uiState.value.assessmentRevealedMs,
                uiState.value.meals,
            )
        }
    }
}
