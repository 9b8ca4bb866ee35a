package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel

internal class SaveMealNoteB(
		private val vm: VerlaufViewModel,
		private val meal: CarbCamMeal,
) : suspend (String) -> Boolean {
		/**
		 * Same contract as SaveMealNoteA: saves the note for the captured meal.
		 */
		override suspend operator fun invoke(note: String): Boolean = vm.saveMealNote(meal, note)
}
