package de.be10.carbcam.viewmodel

import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.util.I18n

import kotlinx.coroutines.flow.update

/**
 * Background push of an edited meal note to Nightscout. If the push fails,
 * the original note is restored in the DB and in the UI state, the dirty
 * flag is cleared and a failure toast is shown.
 */
internal class SaveMealNoteTask(
    private val viewModel: VerlaufViewModel,
    private val meal: CarbCamMeal,
    private val newNote: String,
    private val originalNote: String,
    private val originalUserNote: String,
) {
    suspend fun run() {
        // An exception from the push counts as a failure, the same as a false result, so both roll
        // back.
        val ns = runCatching {
            viewModel.nightscoutRepository.pushNoteUpdateToNs(meal.nsId, meal.createdAtMs, newNote)
        }.getOrDefault(false)
        if (ns) return
        // Roll back the optimistic UI state and (best-effort) DB write
        runCatching { viewModel.mealDao.updateRawNotes(meal.nsId, originalNote) }
        // Each rollback write is wrapped on its own, so a DB error never blocks the UI rollback or
        // the toast.
        runCatching { viewModel.mealDao.setDirty(meal.nsId, false) }
        // Only the entries whose nsId matches are reset, both in the list and in the selected
        // meal.
        viewModel._state.update { st ->
            st.copy(
                meals = st.meals.map { if (it.nsId == meal.nsId) it.copy(rawNotes = originalNote, userNote = originalUserNote) else it },
                selectedMeal = st.selectedMeal?.let { if (it.nsId == meal.nsId) it.copy(rawNotes = originalNote, userNote = originalUserNote) else it },
                toastFailed = I18n.toastFailed,
            )
        }
        viewModel.logRepository.warn("Verlauf: Notiz NS-PUT fail (bg, rollback)", "meal=${meal.createdAtMs}")
    }
}
