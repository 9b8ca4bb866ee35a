/*
 * Draws the header row of the history list as one lazy-list item, choosing one of two layouts from
 * the view model's multiSelectMode flag. In normal mode it shows the title, a refresh spinner or
 * refresh button, and buttons that flip the caller's filter-panel and Bilderbuch flags or ask the
 * model to enter multi-select. In multi-select mode it shows the selection count and buttons to
 * select or clear the visible meals, combine them, or leave the mode. Values are read from the
 * passed State objects and changes are written back through the two MutableState flags, so the
 * caller keeps ownership of all state.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.VerlaufViewModel

/**
 * Declared on LazyItemScope so it can be called from an item block; activeFilterCount is a plain
 * Int, so a new count only arrives when the caller recomposes with it.
 */
@Composable
internal fun LazyItemScope.VerlaufScreenItemContent(
    state: State<VerlaufViewModel.UiState>,
    model: VerlaufViewModel,
    filteredMeals: State<List<CarbCamMeal>>,
    filterPanelOpenState: MutableState<Boolean>,
    activeFilterCount: Int,
    showBilderbuchState: MutableState<Boolean>,
) {
    // Reading the state values inside this composable makes the row recompose when the UI state or
    // the filtered list changes.
    val uiState by state
    val filteredMealList by filteredMeals
    // Delegating a var to the caller's MutableState means the assignments in the click handlers
    // below write straight into state the caller owns.
    var filterPanelOpen by filterPanelOpenState
    var showBilderbuch by showBilderbuchState
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // The whole row swaps layouts on this one flag; this row never
                                    // sets it, only the model's methods called below can change
                                    // it.
                                    if (uiState.multiSelectMode) {
                                        // Multi-select header: count + Alle/Keine + Kombinieren + X
                                        Text(
                                            "${uiState.selectedIds.size} ${I18n.selected}",
                                            color = CarbCamColors.accentBright,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            // Only meals that pass the current filter take part in
                                            // select-all, matched by nsId.
                                            val visibleIds = filteredMealList.map { it.nsId }
                                            // The isNotEmpty guard stops all() from being
                                            // vacuously true: with no visible meals allSelected is
                                            // false; with visible ids [a, b] and selection {a} it
                                            // is also false, so the label offers "all".
                                            val allSelected = visibleIds.isNotEmpty() &&
                                                visibleIds.all { it in uiState.selectedIds }
                                            // The button is disabled when nothing is visible, and
                                            // its label flips to "none" once every visible id is
                                            // selected; the list passed to the model holds only
                                            // the filtered ids.
                                            TextButton(
                                                onClick = { model.toggleSelectAll(visibleIds) },
                                                enabled = visibleIds.isNotEmpty()
                                            ) {
                                                Text(if (allSelected) I18n.none else I18n.all, fontSize = 13.sp)
                                            }
                                            // Combining needs at least two selected meals; with
                                            // one selected the button is disabled and the tint
                                            // below shows it muted, since the same size check
                                            // drives both.
                                            IconButton(
                                                onClick = { model.onCombineSelected() },
                                                enabled = uiState.selectedIds.size >= 2
                                            ) {
                                                Icon(Icons.Default.Add, "Combine", tint = if (uiState.selectedIds.size >= 2) CarbCamColors.accentBright else CarbCamColors.textMuted)
                                            }
                                            // Leaving multi-select is handed to the model; the row
                                            // shows the normal layout once uiState reports
                                            // multiSelectMode as false.
                                            IconButton(onClick = { model.exitMultiSelect() }) {
                                                Icon(Icons.Default.Close, "Cancel", tint = CarbCamColors.textMuted)
                                            }
                                        }
                                    } else {
                                        Text(
                                            I18n.verlaufTitle,
                                            color = CarbCamColors.accentBright,
                                            fontSize = 22.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                            // The spinner and the refresh button further down use
                                            // opposite checks of the same flag, so one replaces
                                            // the other and no second manual refresh can be
                                            // started from here while one is running.
                                            if (uiState.refreshing) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(18.dp),
                                                    color = CarbCamColors.accentBright,
                                                    strokeWidth = 2.dp
                                                )
                                            }
                                            // Toggles the caller's flag, so a second tap closes
                                            // the panel again.
                                            IconButton(onClick = { filterPanelOpen = !filterPanelOpen }) {
                                                Icon(Icons.Default.Search, "Filter / Suche",
                                                    tint = CarbCamColors.accentBright)
                                                // The badge appears only when filters are active,
                                                // e.g. three active filters draw "3" inside the
                                                // button next to the search icon.
                                                if (activeFilterCount > 0) {
                                                    Text(
                                                        activeFilterCount.toString(),
                                                        color = CarbCamColors.background,
                                                        fontSize = 9.sp,
                                                        fontWeight = FontWeight.Black
                                                    )
                                                }
                                            }
                                            // This row only ever sets the flag to true; it never
                                            // resets it.
                                            IconButton(onClick = { showBilderbuch = true }) {
                                                Icon(Icons.Default.PhotoCamera, I18n.bilderbuchTitle,
                                                    tint = CarbCamColors.accentBright)
                                            }
                                            // Entering multi-select is left to the model; this row
                                            // only reacts to multiSelectMode in uiState.
                                            IconButton(onClick = { model.enterMultiSelect() }) {
                                                Icon(Icons.Default.Menu, "Multi-select",
                                                    tint = CarbCamColors.accentBright)
                                            }
                                            if (!uiState.refreshing) {
                                                // silent = false marks this refresh as one the user
                                                // started from this row.
                                                IconButton(onClick = { model.refresh(silent = false) }) {
                                                    Icon(Icons.Default.Refresh, "Refresh",
                                                        tint = CarbCamColors.accentBlue)
                                                }
                                            }
                                        }
                                    }
                                }
}
