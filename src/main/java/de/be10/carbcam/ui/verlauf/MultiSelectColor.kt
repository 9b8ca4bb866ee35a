/*
 * Gives a selected meal its comparison color in multi-select mode, or null otherwise. Selected
 * meals keep their order in the meals list, and a meal's position in that order picks the palette
 * entry.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.viewmodel.VerlaufViewModel

internal class MultiSelectColor(
		private val meal: CarbCamMeal,
		private val uiState: State<VerlaufViewModel.UiState>,
) : (() -> Color?) {
		override operator fun invoke(): Color? = if (uiState.value.multiSelectMode && meal.nsId in uiState.value.selectedIds) {
			CarbCamColors.comparePalette.let { palette ->
				val selected = uiState.value.meals.filter { it.nsId in uiState.value.selectedIds }
				val i = selected.indexOfFirst { it.nsId == meal.nsId }
				// The index wraps: with four colors, the sixth selected meal (index 5) gets
				// palette[1].
				if (i >= 0) palette[i % palette.size] else null
			}
		} else null
}
