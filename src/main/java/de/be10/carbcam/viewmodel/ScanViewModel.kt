/*
 * Keeps one ScanUiState in a state flow that every action replaces through copy, so the screen
 * always sees a single consistent snapshot. Added photos are marked Uploading and pre-uploaded in
 * their own coroutines; analyze then reads a snapshot, passes only unexpired upload tokens, and
 * stores the answer before running calibration, refinement and the subscription refresh in that
 * order. Edits rewrite the foods and recompute the total through withFoods, and save hands the
 * snapshot to saveScanMeal. Location, skip flag and note live in separate flows that only
 * cancelEdit resets together, and scanActive is shared with other holders of the same flow.
 */
package de.be10.carbcam.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.db.AnalysisCacheDao
import de.be10.carbcam.data.db.PendingSaveDao
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.repository.AnalyzeRepository
import de.be10.carbcam.data.repository.BarcodeRepository
import de.be10.carbcam.data.repository.CapturedLocation
import de.be10.carbcam.data.repository.CurrentScanState
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.data.repository.PhotoRepository
import de.be10.carbcam.data.repository.PreUploadRepository
import de.be10.carbcam.data.repository.SubscriptionRepository
import de.be10.carbcam.health.HealthConnectService
import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.shared.api.AnalyzedFood
import de.be10.carbcam.shared.api.RefinedFood
import de.be10.carbcam.shared.util.SharedServerError
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The scan: photos (pre-uploaded in the background), the AI analysis with its refinement, the
 * user's edits, and the save to the local cache, Nightscout, Health Connect and the offline queue.
 */
class ScanViewModel(
    private val appContext: Context,
    internal val analyzeRepository: AnalyzeRepository,
    internal val subscriptionRepository: SubscriptionRepository,
    internal val logRepository: LogRepository,
    internal val settingsStore: SettingsStore,
    internal val healthConnectService: HealthConnectService,
    internal val nightscoutRepository: NightscoutRepository,
    internal val barcodeRepository: BarcodeRepository,
    internal val photoRepository: PhotoRepository,
    private val preUploadRepository: PreUploadRepository,
    private val locationRepository: LocationRepository,
    internal val pendingSaveDao: PendingSaveDao,
    internal val analysisCacheDao: AnalysisCacheDao,
    internal val currentScanState: CurrentScanState,
    internal val verlaufRefreshSignal: MutableSharedFlow<Long>,
    private val scanActive: MutableStateFlow<Boolean>,
) : ViewModel() {

    /** A photo's pre-upload: running, done with a token valid until [expiresAtMs], or failed. */
    sealed class UploadState {
        object Uploading : UploadState()
        /**
         * analyze uses this token only while expiresAtMs lies after the current time; an expired
         * Ready photo is left out of the token map.
         */
        data class Ready(val token: String, val expiresAtMs: Long) : UploadState()
        object Failed : UploadState()
    }

    /** A food whose carbs the food database sees clearly otherwise; the user chooses. */
    data class PendingRefinement(
        val foodIndex: Int,
        val foodName: String,
        val llmCarbs: Int,
        val dbCarbs: Int,
        val dbCarbsPer100g: Double,
        val source: String,
    )

    /**
     * Every default is evaluated on construction, so each new ScanUiState(), as in cancelEdit,
     * gets a fresh random entryId and the current time as meal time.
     */
    data class ScanUiState(
        val imageUris: List<Uri> = emptyList(),
        val imageTokens: Map<Uri, UploadState> = emptyMap(),
        val hint: String = "",
        val isAnalyzing: Boolean = false,
        val analysis: AnalysisPayload? = null,
        /** The AI's answer before any refinement or edit. */
        val originalAnalysis: AnalysisPayload? = null,
        val refinedAnalysis: AnalysisPayload? = null,
        val refining: Boolean = false,
        val pendingRefinements: List<PendingRefinement> = emptyList(),
        val manualEdits: Boolean = false,
        val aiCarbs: Int = 0,
        /** The carbs the user typed; empty keeps the AI's value. */
        val userCarbs: String = "",
        val userKcal: Int? = null,
        val userFatG: Int? = null,
        val userProteinG: Int? = null,
        val isFused: Boolean = false,
        val fusedCarbsAvg: Int? = null,
        val mealTimeMs: Long = System.currentTimeMillis(),
        val entryId: String = UUID.randomUUID().toString(),
        val editingNsId: String? = null,
        val editingEntryId: String? = null,
        /** Photo references carried over from the edited meal, comma-separated. */
        val serverPhotoId: String? = null,
        val usedProvider: String? = null,
        val usedModel: String? = null,
        val isLoading: Boolean = false,
        val saveSuccess: Boolean = false,
        val statusMessage: String? = null,
        /** Set when the analysis was refused because the monthly quota is used up. */
        val quotaExceeded: Boolean = false,
    ) {
        /**
         * Trims before parsing, so " 45 " gives 45, while an empty or non-numeric text gives null
         * and callers fall back to other carb values.
         */
        val userCarbsInt: Int? get() = userCarbs.trim().toIntOrNull()
    }

    /**
     * Writable source of the screen state; state is its read-only view.
     */
    internal val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    internal val _capturedLocation = MutableStateFlow<CapturedLocation?>(null)
    val capturedLocation: StateFlow<CapturedLocation?> = _capturedLocation.asStateFlow()
    /**
     * True only after setLocation(null); captureLocation and cancelEdit set it back to false.
     */
    internal val _skipLocationOnce = MutableStateFlow(false)
    /**
     * Holds null instead of a blank note, as setMealNote ensures.
     */
    internal val _mealNote = MutableStateFlow<String?>(null)
    val mealNote: StateFlow<String?> = _mealNote.asStateFlow()

    /** The payload with [foods], its carb total following them. */
    private fun AnalysisPayload.withFoods(foods: List<AnalyzedFood>) = copy(foods = foods, total_carbs_g = foods.sumOf { it.carbs_g })

    /**
     * Tolerates JSON fields that AnalysisPayload lacks and leaves default-valued fields out when
     * encoding.
     */
    internal val analysisJson = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    // ── Photos ──────────────────────────────────────────────────────────────

    /** Up to three photos; each new one is pre-uploaded in the background. */
    fun addImages(uris: List<Uri>) {
        // Skips photos already added, then takes only the free slots out of three: with two photos
        // held and three new ones picked, only the first new one is kept.
        val added = uris.filter { it !in _state.value.imageUris }.take(3 - _state.value.imageUris.size)
        if (added.isEmpty()) return
        // Photos and their Uploading marks are added in one update, so no photo appears without an
        // upload state.
        _state.update { s ->
            s.copy(imageUris = s.imageUris + added, imageTokens = s.imageTokens + added.associateWith { UploadState.Uploading })
        }
        // One coroutine per new photo in viewModelScope, so the uploads run side by side and end
        // when the ViewModel is cleared.
        added.forEach { uri -> viewModelScope.launch { startBackgroundPreUpload(preUploadRepository, uri) } }
    }

    /**
     * Removes the photo and its upload state together, keeping both collections in step.
     */
    fun removeImage(uri: Uri) = _state.update { it.copy(imageUris = it.imageUris - uri, imageTokens = it.imageTokens - uri) }

    fun setHint(text: String) = _state.update { it.copy(hint = text) }

    // ── Analysis ────────────────────────────────────────────────────────────

    /** Analyses the photos and the hint; the food database cross-check follows in the background. */
    fun analyze() {
        val st = _state.value
        // No second analysis while one runs, and nothing to analyse without a photo or a non-blank
        // hint.
        if (st.isAnalyzing || (st.imageUris.isEmpty() && st.hint.isBlank())) return
        _state.update { it.copy(isAnalyzing = true, statusMessage = null, quotaExceeded = false) }
        // Stays true until the launched coroutine ends, success or failure, when the value is set
        // back to false.
        scanActive.value = true
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Uses the snapshot taken before the launch, so uploads that finish later are not
            // included; a token expiring exactly now is dropped because the check is strictly
            // greater.
            val tokens = st.imageTokens.mapNotNull { (uri, up) -> (up as? UploadState.Ready)?.takeIf { it.expiresAtMs > now }?.let { uri to it.token } }.toMap()
            runCatching {
                analyzeRepository.analyze(
                    images = st.imageUris,
                    preUploadTokens = tokens,
                    hint = st.hint.ifBlank { null },
                    entryId = st.entryId,
                    mealTime = NightscoutRepository.isoFormat(st.mealTimeMs),
                )
            }.onSuccess { r ->
                val payload = r.payload
                // The server's total wins; only when it is null are the foods' carbs summed, e.g.
                // 30 g and 15 g give 45.
                val carbs = payload.total_carbs_g ?: payload.foods.sumOf { it.carbs_g }
                _state.update {
                    // The answer becomes both the working and the original analysis, any earlier
                    // refinement, typed carbs and edit flag are cleared, and the response's
                    // provider and model override those inside the payload.
                    it.copy(
                        isAnalyzing = false, analysis = payload, originalAnalysis = payload, refinedAnalysis = null,
                        aiCarbs = carbs, userCarbs = "", manualEdits = false, refining = true,
                        usedProvider = r.provider ?: payload.used_provider, usedModel = r.model ?: payload.used_model,
                    )
                }
                logRepository.info("Scan: Analyse OK", "foods=${payload.foods.size} carbs=${carbs}g")
                // Calibration runs first, and refinement then starts from whatever analysis the
                // state holds afterwards, falling back to the raw payload only if it is null.
                applyCalibrationManually(payload)
                runCatching { startRefinement(_state.value.analysis ?: payload) }
                    .onFailure { _state.update { s -> s.copy(refining = false) } }
                // Only when the response carries a refine session; failures of the polled refine
                // are ignored.
                r.refineSessionId?.let { sid -> runCatching { applyPolledRefine(sid) } }
                refreshSubscriptionStatus()
            }.onFailure { e ->
                val quota = (e as? AnalyzeRepository.AnalyzeException)?.quota
                logRepository.warn("Scan: Analyse fehlgeschlagen", e.message)
                _state.update {
                    it.copy(
                        isAnalyzing = false,
                        quotaExceeded = quota != null,
                        statusMessage = quota?.message ?: SharedServerError.friendlyMessage(e.message),
                    )
                }
            }
            // Runs after both branches, since runCatching keeps failures from ending the coroutine
            // early.
            scanActive.value = false
        }
    }

    /** Takes over the refinement the server finished: its carbs and portions replace the AI's. */
    internal fun applyServerRefine(foods: List<RefinedFood>, corrections: Int) {
        // Without an analysis the state is returned unchanged.
        _state.update { s ->
            val current = s.analysis ?: return@update s
            // Names are matched case-insensitively; if the server lists a name twice, the later
            // entry wins, and every local food with that name gets the same values.
            val byName = foods.associateBy { it.name.lowercase() }
            val merged = current.foods.map { f ->
                val r = byName[f.name.lowercase()] ?: return@map f
                // Only foods marked refined change; a server portion of zero or less keeps the old
                // one, so portion 0 against 150 g stays 150 g.
                if (r.refined == true) f.copy(carbs_g = r.carbs_g, portion_g = r.portion_g.takeIf { it > 0 } ?: f.portion_g, corrected = true) else f
            }
            // The refined payload becomes both the working analysis and the refinedAnalysis, with
            // its total recomputed from the merged foods.
            val refined = current.withFoods(merged)
            s.copy(analysis = refined, refinedAnalysis = refined)
        }
        logRepository.info("KI: Server-Verfeinerung", "corrections=$corrections")
    }

    /** The user's answer to a database cross-check: keep the AI's carbs or take the database's. */
    fun resolveRefinement(p: PendingRefinement, useDb: Boolean) {
        _state.update { s ->
            val a = s.analysis
            val next = if (useDb && a != null) {
                // An out-of-range foodIndex matches no food, so the analysis stays as it was.
                val foods = a.foods.mapIndexed { i, f -> if (i == p.foodIndex) f.copy(carbs_g = p.dbCarbs, corrected = true) else f }
                a.withFoods(foods)
            } else a
            // The choice is removed from the pending list in both answers, by value equality of
            // the data class.
            s.copy(analysis = next, pendingRefinements = s.pendingRefinements - p)
        }
    }

    /** Confirms the server's pre-analysis of a photo, so it is counted as a full one. */
    fun confirmPhotoPreanalyse(sha512: String) {
        // A failed confirmation is only logged and does not touch the state.
        viewModelScope.launch { runCatching { confirmPreanalyse(sha512) }.onFailure { logRepository.warn("KI: Preanalyse-Confirm", it.message) } }
    }

    /** Stores the pre-adaptation state that the analysis answered with. */
    fun rememberAdaptSettings(newAdapt: String) {
        viewModelScope.launch { storeAdaptSettings(newAdapt) }
    }

    // ── Edits ───────────────────────────────────────────────────────────────

    /** Changes one food's portion and carbs; the total follows. */
    fun updateFood(index: Int, portionG: Int, carbsG: Int) = _state.update { s ->
        val a = s.analysis ?: return@update s
        // An index that matches no food leaves the foods unchanged but still sets manualEdits.
        val foods = a.foods.mapIndexed { i, f -> if (i == index) f.copy(portion_g = portionG, carbs_g = carbsG) else f }
        s.copy(analysis = a.withFoods(foods), manualEdits = true)
    }

    fun removeFood(index: Int) = _state.update { s ->
        val a = s.analysis ?: return@update s
        // Dropping by index shifts later foods down by one, so indices of foods after it change.
        val foods = a.foods.filterIndexed { i, _ -> i != index }
        s.copy(analysis = a.withFoods(foods), manualEdits = true)
    }

    fun addFood(name: String, portionG: Int, carbsG: Int) = _state.update { s ->
        val a = s.analysis ?: AnalysisPayload(foods = emptyList())
        val foods = a.foods + AnalyzedFood(name, portionG, carbsG)
        s.copy(analysis = a.withFoods(foods), manualEdits = true)
    }

    /**
     * Keeps only digits, at most four: "12a3.5" becomes "1235", so typed carbs stay between 0 and
     * 9999.
     */
    fun setUserCarbs(text: String) = _state.update { it.copy(userCarbs = text.filter(Char::isDigit).take(4)) }

    /**
     * All three values are replaced at once; passing null clears one.
     */
    fun setNutrition(kcal: Int?, fatG: Int?, proteinG: Int?) = _state.update { it.copy(userKcal = kcal, userFatG = fatG, userProteinG = proteinG) }

    fun setMealTime(ms: Long) = _state.update { it.copy(mealTimeMs = ms) }

    /**
     * A blank note is stored as null.
     */
    fun setMealNote(note: String) { _mealNote.value = note.ifBlank { null } }

    /** Tags the meal with where the device is now. */
    fun captureLocation() {
        viewModelScope.launch {
            // Asking for the location again lifts any earlier choice to skip it.
            _skipLocationOnce.value = false
            // A failed lookup stores null instead of throwing.
            _capturedLocation.value = runCatching { locationRepository.captureLocation() }.getOrNull()
        }
    }

    fun setLocation(location: CapturedLocation?) {
        _capturedLocation.value = location
        // Only an explicit null marks the location as skipped for this meal.
        _skipLocationOnce.value = location == null
    }

    // ── Save ────────────────────────────────────────────────────────────────

    /** Saves the meal (see [saveScanMeal]) and reports how far the AI's carbs were off. */
    fun save() {
        val st = _state.value
        // Nothing is saved without an analysis, and a save already running blocks another.
        val analysis = st.analysis ?: return
        if (st.isLoading) return
        viewModelScope.launch {
            saveScanMeal(analysis, st)
            // Accuracy is reported only when the save succeeded, using the pre-save snapshot:
            // typed carbs if they parse, otherwise the AI's carbs.
            if (_state.value.saveSuccess) reportScanAccuracy(st, st.userCarbsInt ?: st.aiCarbs)
        }
    }

    /** The carbs that were saved, for sharing and the AAPS hand-over. */
    val savedCarbs: Int get() = _state.value.let { it.userCarbsInt ?: (if (it.isFused) it.fusedCarbsAvg else null) ?: it.aiCarbs }

    /** The group of a meal saved within the window after the previous one, from the settings. */
    internal suspend fun resolveGroupId(st: ScanUiState, settings: CarbCamSettings?): String? {
        // Grouping off or no settings means no group.
        if (settings?.groupScansEnabled != true) return null
        // Converts the window from minutes to milliseconds: 30 min gives 1,800,000 ms.
        val windowMs = settings.groupScansWindowMin * 60_000L
        // Looks at the last ten cached meals, treating a failed load as none; the meal being
        // edited and meals after the meal time are excluded, so a meal at 12:20 with a 30-minute
        // window joins one from 12:00 (20 min apart).
        val prev = runCatching { nightscoutRepository.loadCachedMeals(10) }.getOrDefault(emptyList())
            .filter { it.nsId != st.editingNsId && it.createdAtMs <= st.mealTimeMs && st.mealTimeMs - it.createdAtMs <= windowMs }
            .maxByOrNull { it.createdAtMs } ?: return null
        // A previous meal without a group lends its own timestamp as the group id, so both meals
        // share it.
        return prev.groupId ?: prev.createdAtMs.toString()
    }

    /** Remembers the meal for the bolus reminder, which checks later whether insulin followed. */
    internal fun onMealSaved() {
        // Stores the meal time, not the save time, under last_meal_ms; apply writes
        // asynchronously.
        appContext.getSharedPreferences(BOLUS_REMINDER_PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_meal_ms", _state.value.mealTimeMs).apply()
    }

    internal suspend fun syncHealth(st: ScanUiState, analysis: AnalysisPayload) {
        // A Health Connect failure is only logged, so it never turns a save into a failure.
        runCatching { saveMealEntry(st, analysis) }.onFailure { logRepository.warn("Health: Sync fehlgeschlagen", it.message) }
    }

    /** What went wrong in a save, for the log. */
    internal fun buildNsErrorDetails(e: Throwable, settings: CarbCamSettings?, startMs: Long, totalCarbs: Int): String =
        "${e.javaClass.simpleName}: ${e.message} | ns=${settings?.effectiveUrl.orEmpty()} api=${settings?.nsApiVersion} " +
            "after=${System.currentTimeMillis() - startMs}ms carbs=${totalCarbs}g"

    // ── Editing saved meals ─────────────────────────────────────────────────

    /** Opens what Verlauf handed over: one meal to edit, or several combined into one. */
    fun loadForEdit(action: MealActionBus.Action) {
        viewModelScope.launch {
            when (action) {
                is MealActionBus.Action.EditInScan -> applyEditFromMeal(action.meal, action.photoUris)
                is MealActionBus.Action.CombineInScan -> {
                    // The earliest meal is the base; an empty list does nothing.
                    val first = action.meals.minByOrNull { it.createdAtMs } ?: return@launch
                    // Concatenates all foods and drops the base meal's typed carbs.
                    applyEditFromMeal(first.copy(foods = action.meals.flatMap { it.foods }, userCarbs = null), emptyList())
                    // The combined meal carries no editing ids, and its typed carbs are each
                    // meal's typed or AI carbs summed: 30 typed plus 25 AI give "55".
                    _state.update { s -> s.copy(editingNsId = null, editingEntryId = null, userCarbs = action.meals.sumOf { it.userCarbs ?: it.aiCarbs }.toString()) }
                }
                else -> Unit
            }
        }
    }

    /** Leaves an edit (or a finished scan) for a new, empty one. */
    fun cancelEdit() {
        // A fresh ScanUiState brings a new entryId and the current meal time; scanActive is left
        // as it is.
        _state.value = ScanUiState()
        _capturedLocation.value = null
        _skipLocationOnce.value = false
        _mealNote.value = null
    }

    fun dismissMessage() = _state.update { it.copy(statusMessage = null) }

    companion object {
        /**
         * Name of the SharedPreferences file that onMealSaved writes to.
         */
        private const val BOLUS_REMINDER_PREFS = "carbcam_bolus_reminder"

        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Requires the application to be a CarbCamApp, whose container supplies every
                // dependency below; the two DAOs come from its database.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarbCamApp
                val c = app.container
                ScanViewModel(
                    appContext = app,
                    analyzeRepository = c.analyzeRepository,
                    subscriptionRepository = c.subscriptionRepository,
                    logRepository = c.logRepository,
                    settingsStore = c.settingsStore,
                    healthConnectService = c.healthConnectService,
                    nightscoutRepository = c.nightscoutRepository,
                    barcodeRepository = c.barcodeRepository,
                    photoRepository = c.photoRepository,
                    preUploadRepository = c.preUploadRepository,
                    locationRepository = c.locationRepository,
                    pendingSaveDao = c.database.pendingSaveDao(),
                    analysisCacheDao = c.database.analysisCacheDao(),
                    currentScanState = c.currentScanState,
                    verlaufRefreshSignal = c.verlaufRefreshSignal,
                    scanActive = c.scanActive,
                )
            }
        }
    }
}
