/*
 * Draws one meal entry of the history list inside a lazy list item by wrapping MealRow with
 * selection, multi-select colour, jump highlight and group bracket state. The constructor holds
 * the view model, its UiState and several shared MutableState holders; row taps write the tapped
 * meal into these holders to choose which sheet or modal opens. invoke reads UiState through
 * derivedStateOf, so the row recomposes only when one of its own derived values changes. The
 * private helpers forward to view model calls, and jumpToMeal saves the current scroll position to
 * jumpHistory before asking the view model to jump.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel

// ── Meal row wrapper ──────────────────────────────────────────────────────────

internal class VerlaufScreenMealItem(
                    private val meal: CarbCamMeal,
                    private val inRealGroup: Boolean,
                    private val grpExpanded: Boolean,
                    private val isLastInGroup: Boolean,
                    private val state: State<VerlaufViewModel.UiState>,
                    private val vm: VerlaufViewModel,
                    private val units: String,
                    private val listState: LazyListState,
                    private val bgSheetMeal: MutableState<CarbCamMeal?>,
                    private val similarSheetMeal: MutableState<CarbCamMeal?>,
                    private val photoModalInitialIndex: MutableState<Int>,
                    private val photoModalFor: MutableState<CarbCamMeal?>,
                    private val detailsFor: MutableState<CarbCamMeal?>,
                    private val nsPendingFor: MutableState<CarbCamMeal?>,
                    private val settings: State<CarbCamSettings?>,
                    private val jumpHistory: MutableState<List<JumpSnapshot>>
                ) {
                    /**
                     * Must run in composition inside a lazy list item. All derived states are
                     * remembered without keys, so they keep reading the meal this instance was
                     * built with.
                     */
                    @Composable operator fun invoke(itemScope: LazyItemScope) {
                    // Matches meals by createdAtMs rather than by identity, so a re-emitted copy
                    // of the same meal still counts as selected.
                    val isSelected by remember { derivedStateOf { state.value.selectedMeal?.createdAtMs == meal.createdAtMs } }
                    val isChecked  by remember { derivedStateOf { meal.nsId in state.value.selectedIds } }
                    // Keyed only on the photo count, so the list is read again only when the
                    // number of photos for this meal changes.
                    val photos  = remember(state.value.photos[meal.createdAtMs]?.size ?: 0) {
                        state.value.photos[meal.createdAtMs] ?: emptyList() }
                    // Yields a colour only in multi-select mode. It looks for a selected meal with
                    // the same nsId whose createdAtMs is in similarHighlightIds.
                    val multiSelectColor by remember { derivedStateOf {
                        val uiState = state.value
                        // Outside multi-select mode the colour is null, so MealRow receives no
                        // tint.
                        if (!uiState.multiSelectMode) null
                        else uiState.selectedMeals()
                            .firstOrNull { sel ->
                                sel.nsId == meal.nsId && uiState.similarHighlightIds.contains(sel.createdAtMs)
                            }
                            ?.let { sel ->
                                val baseColor = androidx.compose.ui.graphics.Color(uiState.selectedMealColors[sel.createdAtMs]
                                    ?: meal_color_palette[uiState.selectedMeals().indexOf(sel) % meal_color_palette.size])
                                // A stored colour in selectedMealColors wins. Otherwise the
                                // palette is indexed by selection order modulo its size, so with
                                // seven palette entries the ninth selected meal (index 8) gets
                                // entry 1.
                                if (meal.isBolusOnly)
                                    // Bolus-only meals halve green and blue, so 0.8 becomes 0.4,
                                    // which shifts the tint toward red while keeping alpha and
                                    // red.
                                    baseColor.copy(green = (baseColor.green * 0.50f).coerceAtMost(1f),
                                                   blue  = (baseColor.blue  * 0.50f).coerceAtMost(1f))
                                else baseColor
                            }
                    } }

                    // The bracket is drawn only for an expanded real group. The last member closes
                    // it with Bottom, and every other member gets Middle.
                    val bracketModifier = if (inRealGroup && grpExpanded)
                        Modifier.groupBracket(if (isLastInGroup) GroupBracketPos.Bottom else GroupBracketPos.Middle)
                    else Modifier

                    Column(modifier = Modifier.fillMaxWidth().then(bracketModifier)) {
                        val isJumpHighlighted by remember { derivedStateOf { state.value.jumpMealCreatedAtMs == meal.createdAtMs } }
                        val simCount  by remember { derivedStateOf { state.value.similarCounts[meal.createdAtMs] ?: 0 } }
                        // Single-selection highlighting is turned off in multi-select mode, so
                        // only the checked state and colour show there.
                        MealRow(
                        meal             = meal,
                        isSelected       = isSelected && !state.value.multiSelectMode,
                        multiSelectMode  = state.value.multiSelectMode,
                        isChecked        = isChecked,
                        multiSelectColor = multiSelectColor,
                        isJumpHighlighted = isJumpHighlighted,
                        hasViewedFromScan = state.value.jumpFromScan,
                        onJumpHighlightExpired = remember(vm) { vm::clearJumpHighlight },
                        similarCount     = simCount,
                        photos           = photos,
                        onTap = remember(state, vm, meal) { {
                            // The same tap toggles the checkbox in multi-select mode. Otherwise it
                            // selects the meal, and only when a different meal was selected, so
                            // the view model is not asked to select the same meal again.
                            if (state.value.multiSelectMode) vm.toggleSelect(meal)
                            else { if (state.value.selectedMeal?.createdAtMs != meal.createdAtMs) vm.selectMeal(meal)
                                   // Opens the BG sheet on every normal tap, even when the meal
                                   // was already selected.
                                   bgSheetMeal.value = meal } } },
                        onSimilarTap   = remember(state, vm, meal) { { if (state.value.multiSelectMode) vm.toggleSelect(meal) else { if (state.value.selectedMeal?.createdAtMs != meal.createdAtMs) vm.selectMeal(meal); similarSheetMeal.value = meal } } },
                        onContextMenu  = remember(state, vm, meal) { { if (state.value.multiSelectMode) vm.toggleSelect(meal) else vm.openContextMenu(meal) } },
                        onPhotoTap     = remember(state, vm, meal) { { idx: Int -> if (state.value.multiSelectMode) vm.toggleSelect(meal) else { photoModalInitialIndex.value = idx; photoModalFor.value = meal } } },
                        onDetailsTap   = remember(meal) { { detailsFor.value = meal } },
                        onNsPendingTap = remember(meal) { { nsPendingFor.value = meal } },
                        bgMealQuality  = state.value.bgMealQuality[meal.createdAtMs],
                        onEnsureSpikeQuality = remember(vm, meal) { { vm.ensureSpikeQuality(meal) } },
                    )
                    }
                }

                    /**
                     * Plain analysis load that does not wait for IOB.
                     */
                    private fun loadBgAnalysis(vm: VerlaufViewModel) = vm.loadBgAnalysis(forceWaitForIob = false)

                    /**
                     * Waits for IOB before analysing.
                     */
                    private fun loadBgAnalysisForced(vm: VerlaufViewModel) = vm.loadBgAnalysis(forceWaitForIob = true)

                    /**
                     * Waits for IOB and also asks the view model to reload everything.
                     */
                    private fun loadBgAnalysisForcedFull(vm: VerlaufViewModel) = vm.loadBgAnalysis(forceWaitForIob = true, forceReloadAll = true)

                    /**
                     * Toggles a meal in the similar-comparison selection by its id.
                     */
                    private fun toggleSimilar(vm: VerlaufViewModel, id: Long) = vm.toggleSimilarSelect(id)

                    /**
                     * Loads the series used by the similar-meal comparison.
                     */
                    private fun loadSimilarCompare(vm: VerlaufViewModel) = vm.loadSimilarCompareSeries()

                    private fun jumpToMeal(
                        listState: LazyListState,
                        vm: VerlaufViewModel,
                        jumpHistory: MutableState<List<JumpSnapshot>>,
                        state: State<VerlaufViewModel.UiState>,
                        createdAtMs: Long,
                    ) {
                        // Read before the jump, so the snapshot keeps the selection as it was
                        // before vm.jumpToMeal changes it.
                        val sel = state.value.selectedMeal
                        // Builds a new list rather than mutating the old one, so MutableState sees
                        // a changed value. Each jump adds exactly one snapshot to the end.
                        jumpHistory.value = jumpHistory.value + JumpSnapshot(
                            listState.firstVisibleItemIndex,
                            listState.firstVisibleItemScrollOffset,
                            sel?.nsId,
                        )
                        // Runs after the snapshot is stored, so jumpHistory holds the pre-jump
                        // first visible index, scroll offset and selected nsId.
                        vm.jumpToMeal(createdAtMs)
                    }

                    /**
                     * Sets the same holder as onDetailsTap, which opens the details view for this
                     * meal.
                     */
                    private fun showDetails(detailsFor: MutableState<CarbCamMeal?>, meal: CarbCamMeal) {
                        detailsFor.value = meal
                    }
                }
