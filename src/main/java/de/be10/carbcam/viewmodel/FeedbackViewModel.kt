/*
 * Backs the feedback screen with a single UiState flow that holds the composer form, the feedback
 * history, the server id being edited and the status text. The init block wires four long-lived
 * collectors: repository history, the meal action bus, the feedback-tab signal and the settings
 * double-tap signal. Form edits are plain synchronous state copies. send, sendReply and
 * deleteFeedback launch coroutines against the repository and report back through message or
 * error. Order matters: loadForEdit sets editingServerId, which sendReply and refreshThread need
 * and which send passes on as the update target.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.repository.CurrentScanState
import de.be10.carbcam.data.repository.FeedbackNotFoundException
import de.be10.carbcam.data.repository.FeedbackRepository
import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.data.repository.PhotoRepository
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.FeedbackFood
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedbackViewModel(
    private val feedbackRepository: FeedbackRepository,
    private val settingsStore: SettingsStore,
    private val currentScanState: CurrentScanState,
    internal val mealActionBus: MealActionBus,
    private val logRepository: LogRepository,
    private val photoRepository: PhotoRepository,
    private val feedbackTabSignal: MutableSharedFlow<Long>,
    private val settingsTabDoubleTapSignal: SharedFlow<Long>,
) : ViewModel() {

    /**
     * One food row in the form, with whole grams. ok and correction record the user's verdict on
     * the detected food.
     */
    data class FbFoodEdit(
        val name: String,
        val portionG: Int,
        val carbsG: Int,
        val confidence: String?,
        val ok: Boolean = true,    // ✓ Passt / ✗ Falsch
        val correction: String = "", // Was statt dessen richtig wäre (wenn ✗)
    )

    /**
     * Photo sources are layered: photoBase64 is an explicit attachment, photoIds are filenames
     * passed to the server, and photoEntryId/photoTsKey drive a local photo lookup in send.
     * isEmpty looks only at foods, so a form holding just a note still counts as empty.
     */
    data class FbForm(
        val foods: List<FbFoodEdit> = emptyList(),
        val note: String = "",
        val photoConsent: Boolean = true,    // default: Foto sowieso anhängen
        val includeLog: Boolean = true,      // default: Log sowieso anhängen
        val mealTimeMs: Long = 0L,
        val aiCarbs: Int = 0,
        val userCarbs: Int? = null,
        val photoEntryId: String? = null,
        val photoTsKey: Long = 0L,
        val photoIds: List<String> = emptyList(),
        val photoBase64: String? = null,
    ) { val isEmpty: Boolean get() = foods.isEmpty() }

    /**
     * A null editingServerId means a new feedback. A set one makes send an update and enables
     * replies.
     */
    data class UiState(
        val form: FbForm = FbForm(),
        val history: List<FeedbackEntity> = emptyList(),
        val editingServerId: Long? = null,
        val sending: Boolean = false,
        val statusPolling: Boolean = false,
        val message: String? = null,
        val error: String? = null,
        // Composer starts collapsed.
        val composeMode: Boolean = false,
        /** One-shot: local id of the feedback entity that was just sent successfully. */
        val justSentId: Long? = null,
    )

    /**
     * Declared internal rather than private, so code elsewhere in the module can read and write it
     * directly.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Collection starts immediately, and the value stays null until the settings store emits once.
     */
    val settings = settingsStore.data.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            // Each emission replaces the whole history list and leaves the form untouched.
            feedbackRepository.observeHistory(limit = 50).collect { history ->
                _state.update { it.copy(history = history) }
            }
        }
        // Listen for "Feedback" actions on the meal bus.
        viewModelScope.launch {
            // Only FeedbackFor actions are handled and consumed here. Consuming after applying
            // clears the pending action so it is not applied again.
            mealActionBus.pending.collect { action ->
                if (action is MealActionBus.Action.FeedbackFor) {
                    applyFeedbackFromMeal(action.meal)
                    mealActionBus.consume()
                }
            }
        }
        // Tab wurde aktiv → ausstehende Feedback-Aktion anwenden.
        viewModelScope.launch {
            // Each tab activation waits 120 ms and then re-reads the bus value directly, so an
            // action still pending at that point gets applied.
            feedbackTabSignal.collect {
                kotlinx.coroutines.delay(120)
                ensurePendingFeedbackApplied()
            }
        }
        // Settings doppelt angetippt.
        viewModelScope.launch {
            // Each emission is handed to FeedbackEditCancelCollector together with this view
            // model.
            settingsTabDoubleTapSignal.collect(FeedbackEditCancelCollector(this@FeedbackViewModel))
        }
    }

    /**
     * Reads the bus's current value instead of waiting for an emission, so it acts on whatever is
     * pending right now.
     */
    fun ensurePendingFeedbackApplied() {
        val action = mealActionBus.pending.value
        if (action is MealActionBus.Action.FeedbackFor) {
            applyFeedbackFromMeal(action.meal)
            mealActionBus.consume()
        }
    }

    /** Opens a clean composer. */
    fun startGeneralFeedback() {
        // Resets the form and edit target but keeps history, sending and justSentId as they are.
        _state.update {
            it.copy(
                form = FbForm(),
                editingServerId = null,
                message = null,
                error = null,
                composeMode = true,
            )
        }
    }

    /**
     * confidence becomes the lowercase enum name, so HIGH turns into "high". Both mealTimeMs and
     * photoTsKey take createdAtMs, which lets send find the meal's local photos. message and error
     * are left as they were.
     */
    internal fun applyFeedbackFromMeal(meal: CarbCamMeal) {
        _state.update {
            it.copy(
                form = FbForm(
                    foods = meal.foods.map { f ->
                        FbFoodEdit(
                            name = f.name,
                            portionG = f.portionG,
                            carbsG = f.carbsG,
                            confidence = f.confidence.name.lowercase(),
                            ok = f.ok,
                            correction = f.correction,
                        )
                    },
                    note = "",
                    mealTimeMs = meal.createdAtMs,
                    aiCarbs = meal.aiCarbs,
                    userCarbs = meal.userCarbs,
                    photoEntryId = meal.entryId,
                    photoTsKey = meal.createdAtMs,
                    photoIds = meal.photoFilenames,
                ),
                editingServerId = null,
                composeMode = true,
            )
        }
        logRepository.info("Feedback: Mahlzeit aus Verlauf geladen", "nsId=${meal.nsId} foods=${meal.foods.size}")
    }

    fun initFromCurrentScan() {
        // Never overwrites a form that already has foods, nor one in edit mode.
        if (!_state.value.form.isEmpty || _state.value.editingServerId != null) return
        // Without a current scan snapshot nothing changes.
        val snap = currentScanState.current.value ?: return
        // No photo fields are set, so send accepts this form only once a note is written or a
        // photo is attached. aiCarbs is the sum of the rows, for example 30 + 12 = 42.
        _state.update {
            it.copy(
                form = FbForm(
                    foods = snap.analysis.foods.map { f ->
                        FbFoodEdit(f.name, f.portion_g, f.carbs_g, f.confidence)
                    },
                    mealTimeMs = snap.mealTimeMs,
                    aiCarbs = snap.analysis.foods.sumOf { f -> f.carbs_g },
                    userCarbs = snap.userCarbs,
                ),
            )
        }
    }

    fun setNote(text: String) = _state.update { it.copy(form = it.form.copy(note = text)) }
    /**
     * Toggle helpers flip the flag inside the latest state.
     */
    fun togglePhotoConsent() =
        _state.update { it.copy(form = it.form.copy(photoConsent = !it.form.photoConsent)) }
    fun attachGeneralPhoto(base64: String?) =
        _state.update { it.copy(form = it.form.copy(photoBase64 = base64)) }

    fun toggleIncludeLog() =
        _state.update { it.copy(form = it.form.copy(includeLog = !it.form.includeLog)) }

    /**
     * Out-of-range indices are ignored silently. The edited copy replaces the whole foods list.
     */
    fun toggleFoodOk(index: Int) {
        val foods = _state.value.form.foods.toMutableList()
        if (index !in foods.indices) return
        foods[index] = foods[index].copy(ok = !foods[index].ok)
        _state.update { it.copy(form = it.form.copy(foods = foods)) }
    }

    fun setFoodCorrection(index: Int, correction: String) {
        val foods = _state.value.form.foods.toMutableList()
        if (index !in foods.indices) return
        foods[index] = foods[index].copy(correction = correction)
        _state.update { it.copy(form = it.form.copy(foods = foods)) }
    }

    fun setFoodPortion(index: Int, newPortion: Int) {
        val foods = _state.value.form.foods.toMutableList()
        if (index !in foods.indices) return
        val old = foods[index]
        // Carbs per gram, with the divisor at least 1 to avoid dividing by zero. For example, 150
        // g with 30 g carbs gives 0.2, so 123 g gives 24.6, which truncates to 24. A 0 g row with
        // 10 g carbs gives a ratio of 10.
        val ratio = old.carbsG.toDouble() / old.portionG.coerceAtLeast(1)
        foods[index] = old.copy(portionG = newPortion, carbsG = (newPortion * ratio).toInt().coerceAtLeast(0))
        _state.update { it.copy(form = it.form.copy(foods = foods)) }
    }

    fun setFoodCarbs(index: Int, newCarbs: Int) {
        val foods = _state.value.form.foods.toMutableList()
        if (index !in foods.indices) return
        // Negative input is clamped to 0. The portion stays the same, so the carbs-per-gram ratio
        // used by setFoodPortion changes.
        foods[index] = foods[index].copy(carbsG = newCarbs.coerceAtLeast(0))
        _state.update { it.copy(form = it.form.copy(foods = foods)) }
    }

    /** Füllt die Form mit den Daten eines Verlauf-Eintrags und setzt editingServerId. */
    fun loadForEdit(entity: de.be10.carbcam.data.db.FeedbackEntity) {
        // Beim Open: ungelesene als gelesen markieren + Thread lazy nachladen
        if (!entity.acknowledged) {
            // Acknowledging runs in its own coroutine and does not hold up filling the form.
            viewModelScope.launch { feedbackRepository.acknowledge(entity.id) }
        }
        val sid = entity.serverId
        if (sid != null) {
            viewModelScope.launch {
                // Thread loading errors are swallowed, so the form opens even when the fetch
                // fails.
                runCatching { feedbackRepository.fetchThread(sid) }
            }
        }
        // Gram values are truncated to Int, so 12.7 becomes 12. photoEntryId and photoIds are not
        // restored. Because photoTsKey is set from mealTimeMs, send may look up local photos for
        // an edited entry.
        val foods = feedbackRepository.decodeFoods(entity)
        _state.update {
            it.copy(
                editingServerId = entity.serverId,
                form = FbForm(
                    foods = foods.map { f ->
                        FbFoodEdit(
                            f.name, f.portion_g.toInt(), f.carbs_g.toInt(), f.confidence,
                            ok = f.ok, correction = f.correction,
                        )
                    },
                    note = entity.note,
                    mealTimeMs = entity.mealTimeMs ?: 0L,
                    aiCarbs = entity.aiCarbs,
                    userCarbs = entity.userCarbs,
                    photoConsent = true,
                    photoTsKey = entity.mealTimeMs ?: 0L,
                ),
                message = "Feedback #${entity.serverId} zum Bearbeiten geladen",
                composeMode = true,
            )
        }
    }

    /** Setzt den Highlight-Trigger für das zuletzt gesendete Feedback zurück. */
    fun clearJustSent() = _state.update { it.copy(justSentId = null) }

    /** Sends a reply on the thread being edited. */
    fun sendReply(text: String, includeLog: Boolean, photoBase64: String? = null) {
        // Replies exist only for a thread under edit, so without editingServerId this is a no-op.
        val sid = _state.value.editingServerId ?: return
        // Uses the passed text, photo and log flag, not the form's. An empty result after trimming
        // only sets an error.
        val clean = text.trim()
        if (clean.isEmpty()) {
            _state.update { it.copy(error = I18n.pleaseEnterText) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(sending = true, message = null, error = null) }
            runCatching {
                feedbackRepository.postReply(sid, clean, includeLog, photoBase64)
            }.onSuccess {
                // On success only the note is cleared, and the composer stays on the thread.
                _state.update { it.copy(form = it.form.copy(note = ""), sending = false, message = "Antwort gesendet") }
            }.onFailure { e ->
                logRepository.warn("Feedback: Reply fehlgeschlagen", e.message)
                // Feedback auf dem Server unbekannt → editingServerId zurücksetzen.
                if (e is FeedbackNotFoundException) {
                    // Clearing editingServerId means a later send goes out as new feedback
                    // (updateOf null) instead of targeting the missing thread.
                    _state.update {
                        it.copy(
                            editingServerId = null,
                            sending = false,
                            error = null,
                            message = I18n.feedbackNotFoundOnServer,
                        )
                    }
                } else {
                    _state.update {
                        it.copy(sending = false, error = I18n.sendingFailed(SharedServerError.friendlyMessage(e.message)))
                    }
                }
            }
        }
    }

    /** Lädt den Thread des bearbeiteten Feedbacks neu. */
    fun refreshThread() {
        // Silent no-op without a thread, and fetch errors are swallowed.
        val sid = _state.value.editingServerId ?: return
        viewModelScope.launch { runCatching { feedbackRepository.fetchThread(sid) } }
    }

    /** Setzt editingServerId und Form zurück und schließt den Composer. */
    fun cancelEdit() {
        // Unlike startGeneralFeedback, this also collapses the composer.
        _state.update {
            it.copy(
                form = FbForm(),
                editingServerId = null,
                message = null,
                error = null,
                composeMode = false,
            )
        }
    }

    /**
     * The form is captured before launching, so edits made while sending are not in the draft. On
     * success they are then discarded by the form reset.
     */
    fun send(withPhoto: Boolean) {
        val cur = _state.value
        val f = cur.form
        // With consent, a stored meal reference alone counts as a photo. Forms built from a meal
        // therefore pass even with an empty note, although the local lookup may later find
        // nothing.
        val hasPhoto = f.photoBase64 != null ||
            (f.photoConsent && (f.photoIds.isNotEmpty() || f.photoEntryId != null || f.photoTsKey > 0))

        if (f.note.isBlank() && !hasPhoto) {
            _state.update { it.copy(error = I18n.feedbackNeedTextOrPhoto) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(sending = true, message = null, error = null) }

            // Server-side photo ids are used only with consent, no explicit attachment and a
            // non-empty id list.
            val sendPhotoIds = if (f.photoConsent && f.photoBase64 == null && f.photoIds.isNotEmpty()) f.photoIds else null
            // Precedence: the explicit attachment wins even without consent. Next comes a local
            // lookup, but only when no ids are sent, and only its first photo is used. If the
            // lookup fails, it is logged and the feedback is sent without a photo.
            val photoForServer = when {
                f.photoBase64 != null -> f.photoBase64
                f.photoConsent && sendPhotoIds == null && (f.photoEntryId != null || f.photoTsKey > 0) -> {
                    // Local entry → load stored photos and send the first one as base64
                    runCatching { photoRepository.loadLocal(f.photoTsKey, f.photoEntryId).firstOrNull() }
                        .onFailure { logRepository.warn("Feedback: Photo-Lookup", it.message ?: "?") }
                        .getOrNull()
                }
                else -> null
            }

            runCatching {
                // A meal time of 0 (general feedback) falls back to the current time.
                val mealMs = f.mealTimeMs.takeIf { it > 0 } ?: System.currentTimeMillis()
                val draft = FeedbackRepository.FeedbackDraft(
                    mealTimeMs = mealMs,
                    aiCarbs = f.aiCarbs.toDouble(),
                    userCarbs = f.userCarbs?.toDouble(),
                    foods = f.foods.map { FeedbackFood(it.name, it.portionG.toDouble(), it.carbsG.toDouble(), it.confidence, it.ok, it.correction) },
                    note = f.note,
                    photoBase64 = photoForServer,
                    photoIds = sendPhotoIds,
                    includeLog = f.includeLog,
                    updateOf = cur.editingServerId,
                )
                // updateOf carries the edit target, so the repository either updates or inserts.
                // result reports which happened and whether it fell back to inserting.
                feedbackRepository.sendFeedback(draft)
            }.onSuccess { result ->
                // Composer schließt sich, Form geleert; justSentId markiert das
                // gerade gesendete Feedback.
                _state.update {
                    // The message is picked in order: insert fallback first, then update, then new
                    // send.
                    it.copy(
                        form = FbForm(),
                        editingServerId = null,
                        sending = false,
                        composeMode = false,
                        justSentId = result.localId,
                        message = if (result.wasInsertFallback)
                            "Alter Eintrag war nicht mehr da — als neues Feedback #${result.serverId} angelegt."
                        else if (cur.editingServerId != null)
                            "Feedback #${result.serverId} aktualisiert"
                        else
                            "Feedback gesendet (ID: ${result.serverId})",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(sending = false, error = SharedServerError.friendlyMessage(e.message)) }
            }
        }
    }

    /**
     * The polling flag is cleared whether or not polling succeeds, because runCatching swallows
     * the error.
     */
    fun pollStatus() {
        viewModelScope.launch {
            _state.update { it.copy(statusPolling = true) }
            runCatching { feedbackRepository.pollStatus() }
            _state.update { it.copy(statusPolling = false) }
        }
    }

    /**
     * Persisted via the settings store. The change reaches this class only through the settings
     * flow.
     */
    fun setReplyEmail(email: String) {
        viewModelScope.launch {
            settingsStore.update { it.copy(fbReplyEmail = email) }
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null, error = null) }

    /**
     * Only message or error is set here; the history list itself changes only through the
     * observeHistory collector.
     */
    fun deleteFeedback(id: Long) {
        viewModelScope.launch {
            runCatching { feedbackRepository.delete(id) }
                .onSuccess { _state.update { it.copy(message = I18n.feedbackDeleted) } }
                .onFailure { e -> _state.update { it.copy(error = SharedServerError.friendlyMessage(e.message)) } }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws ClassCastException if the application is not a CarbCamApp. All
                // dependencies come from its container.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarbCamApp
                FeedbackViewModel(
                    feedbackRepository = app.container.feedbackRepository,
                    settingsStore = app.container.settingsStore,
                    currentScanState = app.container.currentScanState,
                    mealActionBus = app.container.mealActionBus,
                    logRepository = app.container.logRepository,
                    photoRepository = app.container.photoRepository,
                    feedbackTabSignal = app.container.feedbackTabSignal,
                    settingsTabDoubleTapSignal = app.container.settingsTabDoubleTapSignal,
                )
            }
        }
    }
}
