/*
 * Renders one day's header in the history list by passing a day aggregate's totals and the meal's
 * timestamp to DaySectionHeader. The collapse control toggles the day through the view model.
 * Clicking the header asks the view model to load that day's analysis, labelled by dayLabelFor.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel

internal class DayHeaderContent(
		private val meal: CarbCamMeal,
		private val agg: DayAgg,
		private val isCollapsed: Boolean,
		private val vm: VerlaufViewModel,
		private val dayKey: Long,
) {
		@Composable
		fun LazyItemScope.Content() {
			val createdAtMs = meal.createdAtMs
			val count = agg.count
			val carbsG = agg.carbsG
			val similar = agg.similar
			val kcal = agg.kcal
			val fatG = agg.fatG
			val proteinG = agg.proteinG
			val fpeG = agg.fpeG
			// Keyed on vm and dayKey, so recompositions reuse one lambda until either changes.
			val toggle = remember(vm, dayKey) { { vm.toggleDay(dayKey) } }
			// Keyed on meal as well, because the analysis request reads its createdAtMs.
			val onHeaderClick = remember(vm, meal) { { vm.loadDayAnalysis(meal.createdAtMs, dayLabelFor(meal.createdAtMs)) } }
			DaySectionHeader(
					createdAtMs = createdAtMs,
					count = count, carbsG = carbsG, similar = similar,
					kcal = kcal, fatG = fatG, proteinG = proteinG, fpeG = fpeG,
					isCollapsed = isCollapsed, onToggleCollapse = toggle, onHeaderClick = onHeaderClick,
			)
		}
}
