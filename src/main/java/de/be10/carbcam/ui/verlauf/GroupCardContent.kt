/*
 * Draws the single card standing for a group of meals, with the meal's time, the group size and
 * the summed carbs. Whether the group is open is stored in the shared expandedGroups map under
 * grpKey. Tapping writes the opposite of the grpExpanded value this instance was built with.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import de.be10.carbcam.shared.api.CarbCamMeal

internal class GroupCardContent(
		private val grpExpanded: Boolean,
		private val meal: CarbCamMeal,
		private val groupSlice: List<CarbCamMeal>,
		private val grpKey: String,
		private val expandedGroups: SnapshotStateMap<String, Boolean>,
) {
		@Composable
		fun LazyItemScope.Content() {
			// Open groups get the Top bracket piece, closed groups the Full bracket.
			val modifier = Modifier.fillMaxWidth().groupBracket(if (grpExpanded) GroupBracketPos.Top else GroupBracketPos.Full)
			val createdAtMs = meal.createdAtMs
			val size = groupSlice.size
			// Each meal counts its user carbs when set, else the AI estimate; e.g. user 40 and AI
			// 35 adds 40.
			val totalCarbs = groupSlice.sumOf { it.userCarbs ?: it.aiCarbs }
			val onToggle = remember(grpKey, grpExpanded) { { expandedGroups[grpKey] = !grpExpanded } }
			Box(modifier, Alignment.TopStart) { GroupedMealCard(createdAtMs, size, totalCarbs, grpExpanded, onToggle) }
		}
}
