/*
 * Callable bound to one meal that saves a note through the view model and returns its Boolean
 * result.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.viewmodel.VerlaufViewModel

// ── Mahlzeit-Notizfeld ────────────────────────────────────────────────────────

internal class SaveMealNote(
		private val vm: VerlaufViewModel,
		private val meal: CarbCamMeal,
) : suspend (String) -> Boolean {
		override suspend operator fun invoke(note: String): Boolean = vm.saveMealNote(meal, note)
}
