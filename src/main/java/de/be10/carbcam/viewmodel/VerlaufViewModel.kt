/*
 * Keeps all state of the meal history screen in one UiState flow and changes it only through
 * update with copy, so coroutines running side by side never drop each other's fields. The init
 * block wires the inputs first: the cached meals merged with the upload queue, the settings, the
 * refresh and tab double-tap signals and the stored curve ratings, and then it starts a silent
 * refresh. Selecting a meal loads its glucose readings and treatments and turns them into points
 * and markers in minutes from the meal. These go into plain maps keyed by createdAtMs, and the
 * curve is then rated. Analyses, similar meals, compare mode, multi-select, deletion and note
 * edits all read the current state and write a new copy of it. Several members are internal so
 * that code outside the class that receives this view model can use the same caches and state.
 */
package de.be10.carbcam.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.cache.ClusterHintCache
import de.be10.carbcam.data.db.BgAnalysisDao
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealQualityDao
import de.be10.carbcam.data.db.MealQualityEntity
import de.be10.carbcam.data.db.PendingSaveDao
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.data.repository.AnalyzeRepository
import de.be10.carbcam.data.repository.LocationRepository
import de.be10.carbcam.data.repository.LogRepository
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.data.repository.PhotoRepository
import de.be10.carbcam.health.HealthConnectService
import de.be10.carbcam.shared.api.BgCurveCorrectionSample
import de.be10.carbcam.shared.api.BgCurveSimilarMeal
import de.be10.carbcam.shared.api.BgCurveTreatment
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.util.SharedBasalProfile
import de.be10.carbcam.shared.util.SharedClusterPattern
import de.be10.carbcam.shared.util.SharedDoctorComparison
import de.be10.carbcam.shared.util.SharedDoctorMetrics
import de.be10.carbcam.shared.util.SharedGeo
import de.be10.carbcam.shared.util.SharedInsightEngine
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import de.be10.carbcam.shared.util.SharedMealNutritionCorrelator
import de.be10.carbcam.shared.util.SharedMealSim
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.SharedRestaurantReminder
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.shared.util.parseNsIsoToMs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * History (Verlauf) and stats state: the meal list from the local cache and the pending queue,
 * the selected meal with its BG curve and treatments, similar meals and compare series,
 * multi-select, BG and day analyses, and the photos of the listed meals.
 */
class VerlaufViewModel(
    internal val nightscoutRepository: NightscoutRepository,
    internal val mealDao: MealDao,
    internal val photoRepository: PhotoRepository,
    internal val logRepository: LogRepository,
    internal val settingsStore: SettingsStore,
    internal val analyzeRepository: AnalyzeRepository,
    internal val healthConnectService: HealthConnectService,
    internal val clusterHintCache: ClusterHintCache,
    internal val bgAnalysisDao: BgAnalysisDao,
    private val pendingSaveDao: PendingSaveDao,
    private val mealQualityDao: MealQualityDao,
    private val locationRepository: LocationRepository,
    private val mealActionBus: MealActionBus,
    private val scanActive: StateFlow<Boolean>,
    private val openTabSignal: MutableSharedFlow<String>,
    verlaufRefreshSignal: SharedFlow<Long>,
    verlaufTabDoubleTapSignal: SharedFlow<Long>,
) : ViewModel() {

    // BG-Punkt: Minuten relativ zur Mahlzeit + SGV-Wert
    data class BgPoint(val relMin: Float, val bg: Float, val timestampMs: Long)

    /**
     * One day cell of a month grid: the day number, the meals held for it and flags for whether
     * the cell lies in the shown month and is today.
     */
    data class MonatsZelle(
        val tag: Int,               // 1–31
        val meals: List<CarbCamMeal>,
        val isCurrentMonth: Boolean,
        val isToday: Boolean
    )

    // Cache: createdAtMs → geladene BG-Punkte
    internal val mealBgCache = mutableMapOf<Long, List<BgPoint>>()

    /** Insulin bolus at [relMin] minutes from the meal. */
    data class BolusMarker(val relMin: Float, val units: Double, val isSmb: Boolean, val tsMs: Long)

    /** Carbs entered apart from the meal itself; [isCarbCam] for another meal saved by this app. */
    data class CarbMarker(val relMin: Float, val grams: Double, val isCarbCam: Boolean = false)

    /** Temp-basal phase between two minutes relative to the meal. */
    data class TbrMarker(val startRelMin: Float, val endRelMin: Float, val absoluteUnitsPerHour: Double)

    /**
     * The three marker lists of one meal, as returned by parseTreatmentsToMarkers; stored per
     * createdAtMs in mealMarkerCache and per similar meal in similarCompareMarkers.
     */
    data class MarkerSet(
        val boluses: List<BolusMarker>,
        val carbsExtra: List<CarbMarker>,
        val tbrs: List<TbrMarker>,
    )

    /**
     * similarity is the food-name score from SharedMealSim.mealNameSim; similarTo keeps only
     * scores at or above the threshold.
     */
    data class SimilarMeal(val meal: CarbCamMeal, val similarity: Double)

    /** One similar meal for the doctor-mode analysis: its wire form and its metric input. */
    data class GatheredMeal(val wire: BgCurveSimilarMeal, val input: SharedDoctorMetrics.MealInput)

    /**
     * Used for both the single-meal analysis (bgAnalysis) and the day analysis (dayAnalysis).
     */
    sealed class BgAnalysisState {
        object Idle : BgAnalysisState()
        object Loading : BgAnalysisState()
        /**
         * text is the analysis answer as returned or as stored in mealBgAnalysisCache.
         */
        data class Success(val text: String) : BgAnalysisState()
        /**
         * message holds a text already made readable by SharedServerError.
         */
        data class Error(val message: String) : BgAnalysisState()
    }

    /**
     * Immutable snapshot of the screen. Per-meal maps and sets are keyed by createdAtMs (Long).
     * selectedIds holds nsId strings, and compareBgData is keyed by nsId as well. Keep to these
     * keys when adding fields.
     */
    data class UiState(
        val meals: List<CarbCamMeal> = emptyList(),
        val isLoading: Boolean = false,
        val refreshing: Boolean = false,
        val mealsLoading: Boolean = true,
        val error: String? = null,
        val infoMessage: String? = null,
        val toastFailed: String? = null,
        val selectedMeal: CarbCamMeal? = null,
        val contextMenuMeal: CarbCamMeal? = null,
        val bgLoading: Boolean = false,
        val bgData: List<BgPoint> = emptyList(),
        val boluses: List<BolusMarker> = emptyList(),
        val carbsExtra: List<CarbMarker> = emptyList(),
        val tbrs: List<TbrMarker> = emptyList(),
        val basalProfile: SharedBasalProfile? = null,
        val nsProfile: SharedNsProfile? = null,
        val bgAnalysis: BgAnalysisState = BgAnalysisState.Idle,
        val assessmentRevealedMs: Set<Long> = emptySet(),
        val similarMeals: List<SimilarMeal> = emptyList(),
        val similarSelectedIds: Set<Long> = emptySet(),
        val similarCompareSeries: Map<Long, List<BgPoint>> = emptyMap(),
        val similarCompareMarkers: Map<Long, MarkerSet> = emptyMap(),
        val similarCompareLoading: Boolean = false,
        val similarHighlightIds: Set<Long> = emptySet(),
        val similarCounts: Map<Long, Int> = emptyMap(),
        val isCompareMode: Boolean = false,
        val compareMeals: List<CarbCamMeal> = emptyList(),
        val compareBgData: Map<String, List<BgPoint>> = emptyMap(),
        val isCompareLoading: Boolean = false,
        val multiSelectMode: Boolean = false,
        val selectedIds: Set<String> = emptySet(),
        val selectedMealColors: Map<Long, Long> = emptyMap(),
        val photos: Map<Long, List<String>> = emptyMap(),
        val photosLoading: Set<Long> = emptySet(),
        val bgMealQuality: Map<Long, String> = emptyMap(),
        val insightSamples: Map<Long, SharedInsightEngine.MealSample> = emptyMap(),
        val profileChangeComparison: SharedDoctorComparison.PeriodComparison? = null,
        val clusterHints: List<SharedClusterPattern.ClusterHint> = emptyList(),
        val clusterHintText: SharedClusterPattern.ClusterHint? = null,
        val dayAnalysis: BgAnalysisState = BgAnalysisState.Idle,
        val dayAnalysisLabel: String? = null,
        val collapsedDays: Set<Long> = emptySet(),
        val jumpMealCreatedAtMs: Long? = null,
        val jumpFromScan: Boolean = false,
        val scrollToTopRequestMs: Long = 0L,
        val nearbyMeals: List<CarbCamMeal> = emptyList(),
    ) {
        // The result follows the order of meals, not the order of selection. Ids whose meal is no
        // longer listed, for example after a delete, are dropped here.
        fun selectedMeals(): List<CarbCamMeal> = meals.filter { it.nsId in selectedIds }
    }

    /**
     * Internal so helpers outside the class can write state; every write must use update so
     * concurrent changes are merged, not overwritten.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Eagerly shared, so a value is held as soon as the store emits; until then it is null.
     * recordMealStatsFromPoints then waits for the store, and similarityThreshold uses 0.5.
     */
    val settings: StateFlow<CarbCamSettings?> =
        settingsStore.data.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Markers per createdAtMs, filled by selectMeal; recordMealStatsFromPoints reads the boluses
     * from here, so meals never selected get an empty bolus list.
     */
    internal val mealMarkerCache = mutableMapOf<Long, MarkerSet>()
    /**
     * Analysis text per createdAtMs. selectMeal fills it from bgAnalysisDao, and loadBgAnalysis
     * answers from it without a request unless told to reload.
     */
    internal val mealBgAnalysisCache = mutableMapOf<Long, String>()

    internal var fullLoadJob: Job? = null
    /**
     * Compared with fullLoadThrottleMs, which is 5 × 60 000 = 300 000 ms, five minutes; starts at
     * 0L.
     */
    internal var lastFullLoadMs = 0L
    /** A visible refresh reloads all meals at most this often unless forced. */
    internal val fullLoadThrottleMs = 5 * 60_000L

    internal var similarCountsJob: Job? = null
    /**
     * A coroutine Mutex suspends waiting callers instead of blocking a thread, so runs holding it
     * follow one another.
     */
    internal val similarCountsMutex = Mutex()
    internal var lastSimilarCountsKey: String? = null

    /**
     * The refresh coroutine last started; refresh returns it or waits for it.
     */
    private var refreshJob: Job? = null
    /**
     * Cancelled at each new selectMeal so a slow load for an earlier meal cannot overwrite the
     * curve of the newer one.
     */
    private var selectJob: Job? = null

    /**
     * All collectors are launched before refresh, so the first data written by the refresh already
     * reaches the list.
     */
    init {
        viewModelScope.launch {
            // combine emits once both flows have emitted and again on every later emission of
            // either, so new pending saves and cache changes both rebuild the list.
            combine(
                nightscoutRepository.observeMeals(),
                pendingSaveDao.observePending(),
                NsMealsMerger(this@VerlaufViewModel)::invoke,
            ).collect(MergedMealsCollector(this@VerlaufViewModel))
        }
        viewModelScope.launch {
            // Every settings emission is passed to the collector, not only the first.
            settingsStore.data.collect(EffectiveUrlCollector(this@VerlaufViewModel))
        }
        // Each refresh signal runs the jump collector; the Long value is whatever the sender
        // emits.
        viewModelScope.launch { verlaufRefreshSignal.collect(SignalJumpCollector(this@VerlaufViewModel)) }
        // Double taps on the tab arrive here and are handled by the collector, which can reach
        // onTabDoubleTap.
        viewModelScope.launch { verlaufTabDoubleTapSignal.collect(TabDoubleTapCollector(this@VerlaufViewModel)) }
        viewModelScope.launch {
            // A failing read counts as no stored ratings, so the screen still starts.
            val stored = runCatching { mealQualityDao.getAll() }.getOrDefault(emptyList())
            // The state's own entries stand on the right of +, so ratings computed in this session
            // win over stored ones. Example: stored {1000: "ok"} and state {1000: "good"} give
            // "good".
            _state.update { s -> s.copy(bgMealQuality = stored.associate { it.tsKey to it.quality } + s.bgMealQuality) }
        }
        // Silent, so no refresh indicator; the list already shows the cached meals meanwhile.
        refresh(silent = true)
    }

    /**
     * Loads the newest meals from Nightscout into the local cache (the list follows the cache) and,
     * throttled, the rest in the background. Returns the job so a caller can wait for it.
     */
    fun refresh(silent: Boolean = false, forceRefresh: Boolean = false): Job {
        // Only a refresh still running counts as in flight; a finished job is treated as none.
        val previous = refreshJob?.takeIf { it.isActive }
        // Repeated silent calls while a refresh runs share that job instead of starting another.
        // Visible or forced calls go on below.
        if (previous != null && silent && !forceRefresh) return previous
        // Example: a silent refresh is running and the user pulls to refresh. A second job starts,
        // waits for the first and then shows its own indicator.
        return viewModelScope.launch {
            // A visible or forced refresh runs after the one in flight instead of being dropped.
            previous?.join()
            // Only a visible refresh shows the indicator; the finally block clears it for both
            // kinds.
            if (!silent) _state.update { it.copy(refreshing = true) }
            // What was saved or changed while Nightscout was unreachable goes out first.
            runCatching { nightscoutRepository.drainPending() }
            // The finally block clears the flags even when the fetch throws or the job is
            // cancelled. mealsLoading starts true and becomes false after the first refresh.
            try {
                refreshJob(silent, forceRefresh)
            } finally {
                _state.update { it.copy(refreshing = false, mealsLoading = false) }
            }
        }.also { refreshJob = it }
    }

    /** Suspends until no scan is running, so history loads never compete with a scan. */
    internal suspend fun awaitScanIdle() {
        // first returns at once when no scan runs; otherwise it suspends until scanActive next
        // holds false.
        scanActive.first { scanning -> !scanning }
    }

    /** Meals still waiting in the local upload queue, shown as not yet in Nightscout. */
    internal suspend fun loadPendingNsMeals(): List<CarbCamMeal> =
        runCatching { pendingSaveDao.observePending().first() }.getOrDefault(emptyList()).filter { it.status != "done" }.mapNotNull { p ->
            CarbCamMeal.fromTreatment(
                NsTreatment(_id = SharedLocalMealId.PENDING_ID_PREFIX + p.id, date = p.createdAtMs, notes = p.notes),
            )?.copy(
                entryId = p.entryId,
                photoFilenames = p.photoFileNames?.split(',')?.filter { it.isNotBlank() }.orEmpty(),
                nsUploaded = false,
                nsLastError = p.lastError,
                nsRetryCount = p.retryCount,
            )
        }

    /** Own meals eaten where the device is now. */
    internal suspend fun checkNearbyMeals(meals: List<CarbCamMeal>) {
        // Without permission nearbyMeals keeps its previous value.
        if (!locationRepository.hasPermission()) return
        // A failed or null capture also returns without touching the state.
        val (lat, lng) = runCatching { locationRepository.captureCoordinates() }.getOrNull() ?: return
        // Meals without both coordinates are never nearby.
        val nearby = meals.filter { m ->
            val mLat = m.latitude ?: return@filter false
            val mLng = m.longitude ?: return@filter false
            // The haversine distance is in meters; a meal exactly at the radius still counts.
            SharedGeo.haversineMeters(lat, lng, mLat, mLng) <= SharedRestaurantReminder.RADIUS_M
        }
        // Replaces the whole list, so meals no longer nearby drop out.
        _state.update { it.copy(nearbyMeals = nearby) }
    }

    /** Local photos first; meals without any are then fetched from the server in the background. */
    internal suspend fun preloadLocalPhotos(meals: List<CarbCamMeal>) {
        // Snapshot taken once; photos added by other coroutines later in this run are not seen by
        // the filters below.
        val known = _state.value.photos
        // Local loads run one after another; a failing load counts as no photos.
        val local = meals.filter { it.createdAtMs !in known }.mapNotNull { m ->
            val urls = runCatching { photoRepository.loadLocal(m.createdAtMs, m.entryId) }.getOrDefault(emptyList())
            if (urls.isEmpty()) null else m.createdAtMs to urls
        }.toMap()
        // One state update for all local finds, not one per meal.
        if (local.isNotEmpty()) _state.update { s -> s.copy(photos = s.photos + local) }
        // Meals with neither known nor local photos go on to the server phases.
        val missing = meals.filter { it.createdAtMs !in known && it.createdAtMs !in local }
        // Returns only once both phases have finished.
        coroutineScope {
            // At most 40 meals that list photo filenames.
            backgroundPhotoPreloadPhase1(missing.filter { it.photoFilenames.isNotEmpty() }.take(40), this@VerlaufViewModel)
            // At most 40 meals without filenames but with an entryId; meals with neither are not
            // fetched.
            backgroundPhotoPreloadPhase2(missing.filter { it.photoFilenames.isEmpty() && it.entryId != null }.take(40), this@VerlaufViewModel)
        }
    }

    /**
     * Loads one meal's photos on demand for the gallery view.
     */
    fun ensurePhotosForGallery(meal: CarbCamMeal) {
        val s = _state.value
        // Stops when photos exist or a load is already running, so repeated calls start one load.
        if (!s.photos[meal.createdAtMs].isNullOrEmpty() || meal.createdAtMs in s.photosLoading) return
        // Marked before the launch, so a second call right after returns at the check above.
        _state.update { it.copy(photosLoading = it.photosLoading + meal.createdAtMs) }
        viewModelScope.launch {
            // Returns the createdAtMs key with the URLs found.
            val (ms, urls) = loadPhase1Photos(meal, this@VerlaufViewModel)
            // The loading mark is always removed. An empty result stores nothing, so a later call
            // tries again.
            _state.update {
                it.copy(
                    photos = if (urls.isEmpty()) it.photos else it.photos + (ms to urls),
                    photosLoading = it.photosLoading - ms,
                )
            }
        }
    }

    /** Meals per createdAtMs that resemble it by food names (similarity threshold from the settings). */
    internal fun computeSimilarCounts(meals: List<CarbCamMeal>): Map<Long, Int> {
        // Read once so all pairs use the same threshold.
        val threshold = similarityThreshold
        // Each meal is tokenized once, not once per pair.
        val tokens = meals.map { SharedMealSim.tokenizeFoods(it.foods.map { f -> f.name }) }
        // Compares every pair both ways, n × (n − 1) checks. Example: A and B alike, C unlike both
        // gives {A: 1, B: 1}; C is dropped by filterValues.
        return meals.indices.associate { i ->
            meals[i].createdAtMs to meals.indices.count { j ->
                j != i && SharedMealSim.mealNameSimTokens(tokens[i], tokens[j]) >= threshold
            }
        }.filterValues { it > 0 }
    }

    /** The food-name similarity from which two meals count as similar. */
    private val similarityThreshold: Double get() = (settings.value?.similarityThreshold ?: 0.5f).toDouble()

    /** NS readings as points in minutes from the meal at [mealMs]. */
    private fun List<NsEntry>.toBgPoints(mealMs: Long) =
        map { BgPoint(((it.date - mealMs) / 60_000.0).toFloat(), it.sgv.toFloat(), it.date) }

    /**
     * Scores the meal against every listed meal except one with the same createdAtMs; the best
     * match comes first.
     */
    private fun similarTo(meal: CarbCamMeal): List<SimilarMeal> {
        val threshold = similarityThreshold
        val names = meal.foods.map { it.name }
        return _state.value.meals
            .filter { it.createdAtMs != meal.createdAtMs }
            .map { SimilarMeal(it, SharedMealSim.mealNameSim(names, it.foods.map { f -> f.name })) }
            .filter { it.similarity >= threshold }
            .sortedByDescending { it.similarity }
    }

    // ── Selected meal ───────────────────────────────────────────────────────

    fun selectMeal(meal: CarbCamMeal) {
        // The old job stops before the new one is started below.
        selectJob?.cancel()
        // Cleared at once so the previous meal's curve and markers never show under the new meal;
        // a cached analysis appears immediately.
        _state.update {
            it.copy(
                selectedMeal = meal, bgLoading = true, bgData = emptyList(), boluses = emptyList(),
                carbsExtra = emptyList(), tbrs = emptyList(), basalProfile = null,
                bgAnalysis = mealBgAnalysisCache[meal.createdAtMs]?.let { t -> BgAnalysisState.Success(t) }
                    ?: BgAnalysisState.Idle,
                similarMeals = emptyList(), similarSelectedIds = emptySet(),
                similarCompareSeries = emptyMap(), similarCompareMarkers = emptyMap(),
            )
        }
        // The fetch helper gets the meal and 720 and returns the readings with the treatments.
        selectJob = viewModelScope.launch {
            // runCatching also catches cancellation; the failure branch rethrows it so a cancelled
            // job ends quietly.
            runCatching { coroutineScope { SelectMealFetchPair(this@VerlaufViewModel, meal, 720)(this) } }
                .onSuccess { (entries, treatments) ->
                    val ms = meal.createdAtMs
                    // Sorted with SelectMealBgPointOrder before storing, so the cache and the
                    // state hold the same order.
                    val points = entries.toBgPoints(ms).sortedWith(SelectMealBgPointOrder())
                    // The meal's nsId keeps its own carb entry out of the extra carbs.
                    val (boluses, carbs, tbrs) = parseTreatmentsToMarkers(treatments, ms, meal.nsId)
                    // Later compare loads and spike ratings reuse these points without fetching.
                    mealBgCache[ms] = points
                    mealMarkerCache[ms] = MarkerSet(boluses, carbs, tbrs)
                    // Without a profile the curve still shows; nsProfile is then null.
                    val profile = runCatching { nightscoutRepository.fetchHistoricalProfile(ms) }.getOrNull()
                    // Memory first, then the database; a found text is kept in memory for the next
                    // selection.
                    val storedAnalysis = mealBgAnalysisCache[ms]
                        ?: runCatching { bgAnalysisDao.forTs(ms)?.text }.getOrNull()
                    storedAnalysis?.let { mealBgAnalysisCache[ms] = it }
                    // Without a stored text the current bgAnalysis stays, so a Loading or Success
                    // set by a running request is kept.
                    _state.update {
                        it.copy(
                            bgLoading = false, bgData = points, boluses = boluses, carbsExtra = carbs, tbrs = tbrs,
                            basalProfile = SharedBasalProfile.fromTreatments(treatments, ms),
                            nsProfile = profile,
                            bgAnalysis = storedAnalysis?.let { t -> BgAnalysisState.Success(t) } ?: it.bgAnalysis,
                        )
                    }
                    // Runs after the update because it reads the markers cached above and
                    // nsProfile from the state.
                    recordMealStatsFromPoints(ms, points)
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // Only real failures arrive here; bgLoading is cleared so the spinner stops.
                    logRepository.warn("Verlauf: BG-Load fehlgeschlagen", e.message)
                    // The message comes from SharedServerError so the user sees readable text.
                    _state.update { it.copy(bgLoading = false, error = SharedServerError.nsFriendlyMessage(e.message)) }
                }
        }
    }

    /**
     * Splits the treatments around a meal into boluses, extra carbs (the meal's own entry
     * excluded) and temp basals, each positioned in minutes from [mealMs].
     */
    internal fun parseTreatmentsToMarkers(
        treatments: List<NsTreatment>,
        mealMs: Long,
        mealNsId: String,
    ): Triple<List<BolusMarker>, List<CarbMarker>, List<TbrMarker>> {
        // One pass fills three lists; a single treatment can land in more than one.
        val boluses = mutableListOf<BolusMarker>()
        val carbs = mutableListOf<CarbMarker>()
        val tbrs = mutableListOf<TbrMarker>()
        for (t in treatments) {
            // The date field wins; otherwise created_at is parsed. Treatments with neither are
            // skipped.
            val at = t.date ?: parseNsIsoToMs(t.created_at) ?: continue
            // Example: meal at 12:00, treatment at 11:45 gives −15.0, so boluses before the meal
            // get negative minutes.
            val rel = ((at - mealMs) / 60_000.0).toFloat()
            val insulin = t.insulin ?: 0.0
            if (insulin > 0.0) {
                // SMB is set by the flag or by the event type, either one.
                boluses += BolusMarker(rel, insulin, t.isSMB == true || t.eventType == "SMB", at)
            }
            val grams = t.carbs ?: 0.0
            // The meal's own entry is matched by _id or identifier; without this its carbs would
            // show again as an extra marker.
            if (grams > 0.0 && t._id != mealNsId && t.identifier != mealNsId) {
                // Only the first " | " part of the notes decides whether another app meal is the
                // source.
                carbs += CarbMarker(rel, grams, SharedNsConstants.isCarbCamTreatment(t.notes?.split(" | ")?.firstOrNull()?.trim().orEmpty()))
            }
            if (t.eventType == "Temp Basal" && t.absolute != null) {
                // The end is start plus duration. Example: start 10 with duration 30 spans 10 to
                // 40; a missing duration gives an empty span.
                tbrs += TbrMarker(rel, rel + (t.duration ?: 0.0).toFloat(), t.absolute)
            }
        }
        // Lists keep the order of the treatments passed in.
        return Triple(boluses, carbs, tbrs)
    }

    /**
     * Rates the curve after a meal against the BG quality ranges from the settings ("good" when it
     * stays in the target range, "ok" within the acceptable range, else "bad") and keeps the
     * meal's insight sample.
     */
    internal suspend fun recordMealStatsFromPoints(createdAtMs: Long, points: List<BgPoint>) {
        // Only the first four hours after the meal count; readings before the meal are ignored.
        val after = points.filter { it.relMin in 0f..240f }
        // No readings there means no rating and no sample; ensureSpikeQuality can try again later.
        if (after.isEmpty()) return
        // Waits for the store when the shared settings have not emitted yet.
        val s = settings.value ?: settingsStore.data.first()
        val peak = after.maxOf { it.bg }
        val low = after.minOf { it.bg }
        // "good" is checked first, so a curve inside both ranges is "good". Example with good
        // 70–180 and ok 60–220: peak 195, low 85 gives "ok"; low 55 gives "bad".
        val quality = when {
            peak <= s.bgQualityGoodHigh && low >= s.bgQualityGoodLow -> "good"
            peak <= s.bgQualityOkHigh && low >= s.bgQualityOkLow -> "ok"
            else -> "bad"
        }
        // A failed database write is ignored; the rating still reaches the state below.
        runCatching { mealQualityDao.upsert(MealQualityEntity(tsKey = createdAtMs, quality = quality, cachedAtMs = System.currentTimeMillis())) }
        // A meal not in the list gets no insight sample, only the rating.
        val meal = _state.value.meals.firstOrNull { it.createdAtMs == createdAtMs }
        // Empty unless selectMeal cached markers for this meal.
        val boluses = mealMarkerCache[createdAtMs]?.boluses.orEmpty()
        val sample = meal?.let { m ->
            val r = SharedMealNutritionCorrelator.assess(
                SharedMealNutritionCorrelator.MealContext(
                    mealMs = createdAtMs,
                    carbsG = m.userCarbs ?: m.aiCarbs,
                    bgPoints = points.map { SharedMealNutritionCorrelator.BgPoint(it.timestampMs, it.bg.toInt()) },
                    boluses = boluses.map {
                        // Turns minutes back into an absolute time. Example: relMin −12.5 gives
                        // createdAtMs − 750 000 ms.
                        SharedMealNutritionCorrelator.BolusEvent(createdAtMs + (it.relMin * 60_000L).toLong(), it.units)
                    },
                    profile = _state.value.nsProfile,
                ),
            )
            // prebolusMin is the earliest bolus minute cut toward zero, e.g. −15.7 gives −15, and
            // Int.MIN_VALUE when no bolus is known.
            SharedInsightEngine.MealSample(
                mealMs = createdAtMs,
                assessment = r.assessment,
                peakMgDl = r.peakBgMgDl,
                cluster = m.foods.firstOrNull()?.let { f -> SharedMealSim.inferCategory(f.name) },
                peakMinAfter = r.peakMinAfter,
                baselineMgDl = r.baselineBgMgDl,
                lateMinMgDl = r.lateMinBgMgDl,
                lateMinMinAfter = r.lateMinMinAfter,
                prebolusMin = boluses.minByOrNull { it.relMin }?.relMin?.toInt() ?: Int.MIN_VALUE,
                lowMgDl = low.toInt(),
            )
        }
        // Both maps are merged, not replaced, so other meals' entries stay.
        _state.update {
            it.copy(
                bgMealQuality = it.bgMealQuality + (createdAtMs to quality),
                insightSamples = if (sample == null) it.insightSamples else it.insightSamples + (createdAtMs to sample),
            )
        }
    }

    /** Rates a listed meal's curve once; the rating is kept in the database. */
    fun ensureSpikeQuality(meal: CarbCamMeal) {
        // Already rated in this session or from the database, so nothing is fetched.
        if (meal.createdAtMs in _state.value.bgMealQuality) return
        viewModelScope.launch {
            val ms = meal.createdAtMs
            // Points cached by selectMeal are reused; otherwise 30 minutes before to 240 after are
            // fetched, which covers the rating window.
            val points = mealBgCache[ms] ?: runCatching {
                nightscoutRepository.fetchBgAround(ms, 30, 240).toBgPoints(ms)
                    .sortedBy { it.relMin }
            }.getOrNull() ?: return@launch
            // A failed fetch ended the launch above, so only real points are rated.
            recordMealStatsFromPoints(ms, points)
        }
    }

    // ── BG analysis ─────────────────────────────────────────────────────────

    /**
     * AI analysis of the selected meal's curve. [forceWaitForIob] asks for the full doctor
     * analysis, which waits for the insulin to run out (the whole 12 h window, similar meals,
     * correction history); [forceReloadAll] ignores the stored answer.
     */
    fun loadBgAnalysis(forceWaitForIob: Boolean, forceReloadAll: Boolean = false) {
        // The snapshot s supplies the curve and markers sent below, as they were when the call was
        // made.
        val s = _state.value
        val meal = s.selectedMeal ?: return
        // A plain call shows the stored answer without a request; either flag skips this.
        if (!forceReloadAll && !forceWaitForIob) {
            mealBgAnalysisCache[meal.createdAtMs]?.let { t ->
                _state.update { it.copy(bgAnalysis = BgAnalysisState.Success(t)) }
                return
            }
        }
        // Set before the launch so the UI shows loading at once.
        _state.update { it.copy(bgAnalysis = BgAnalysisState.Loading) }
        viewModelScope.launch {
            // Minutes and values are cut toward zero, e.g. −2.7 gives −2.
            val samples = s.bgData.map { AnalyzeRepository.BgSample(it.relMin.toInt(), it.bg.toInt()) }
            val foods = meal.foods.joinToString(", ") { it.name }
            // A meal without food names is sent without a description.
            val ctx = AnalyzeRepository.BgAnalysisContext(
                mealDescription = foods.ifBlank { null },
                totalCarbsG = meal.aiCarbs,
                userCarbsG = meal.userCarbs,
                giWeighted = meal.gi,
                fpeCarbsG = meal.fpeCarbsG,
                fpeDelayMin = meal.fpeDelayMin,
            )
            // Boluses, extra carbs and temp basals form one event list in minutes from the meal.
            val events = s.boluses.map { BgCurveTreatment(if (it.isSmb) "SMB" else "Bolus", it.relMin.toInt(), insulin = it.units, is_smb = it.isSmb) } +
                s.carbsExtra.map { BgCurveTreatment("Carbs", it.relMin.toInt(), carbs = it.grams) } +
                s.tbrs.map {
                    // The temp basal's length is sent as end minus start in minutes.
                    BgCurveTreatment("Temp Basal", it.startRelMin.toInt(), absolute = it.absoluteUnitsPerHour,
                        duration_min = (it.endRelMin - it.startRelMin).toDouble())
                }
            // scanPrediction false marks this as a history analysis.
            runBgAnalysis(meal, s, forceWaitForIob, s.nsProfile, samples, ctx, events, scanPrediction = false)
        }
    }

    /** Stores the answer so it is shown again without a new request. */
    internal suspend fun showBgAnalysisFollowUp(meal: CarbCamMeal, text: String) {
        // The meal and the answer are passed to saveBgAnalysis with this view model.
        saveBgAnalysis(this, meal, text)
    }

    /** Up to eight similar meals with their BG curves, for the doctor-mode comparison. */
    internal suspend fun buildSimilarMealsForDoctor(meal: CarbCamMeal): List<GatheredMeal> =
        gatherMeals(
            similarTo(meal).take(8).map { it.meal },
            this,
            SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN),
            System.currentTimeMillis(),
        )

    /**
     * Correction boluses (insulin without carbs) of the last 14 days, each with the BG before,
     * three hours after and the lowest value within four hours.
     */
    internal suspend fun buildCorrectionHistoryForDoctor(): List<BgCurveCorrectionSample> {
        // One clock reading serves both the window and the "days ago" of each sample.
        val now = System.currentTimeMillis()
        // 14 × 24 × 60 = 20 160 minutes.
        val minutes = 14 * 24 * 60
        // Treatments from 20 160 minutes before now up to now.
        val treatments = nightscoutRepository.fetchTreatmentsAround(now, minutes, 0)
        // Readings reach one hour further back than the treatments so early corrections still find
        // a reading before them. The last argument is 20 160 / 3 + 512 = 7 232.
        val bg = nightscoutRepository.fetchBgAround(now, minutes + 60, 0, minutes / 3 + 512)
            .sortedBy { it.date }
        // Closest reading within 15 minutes either way, else null.
        fun nearest(ms: Long) = bg.minByOrNull { kotlin.math.abs(it.date - ms) }
            ?.takeIf { kotlin.math.abs(it.date - ms) <= 15 * 60_000L }?.sgv?.toInt()
        return treatments.mapNotNull { t ->
            val units = t.insulin?.takeIf { it > 0.0 && (t.carbs ?: 0.0) <= 0.0 && t.isSMB != true } ?: return@mapNotNull null
            val at = t.date ?: parseNsIsoToMs(t.created_at) ?: return@mapNotNull null
            // Without a reading near the dose or three hours later the dose is skipped.
            val pre = nearest(at) ?: return@mapNotNull null
            val post = nearest(at + 3 * 3_600_000L) ?: return@mapNotNull null
            // The lowest value over four hours from the dose; null when no readings fall there.
            val min = bg.filter { it.date in at..(at + 4 * 3_600_000L) }.minOfOrNull { it.sgv.toInt() }
            // Whole days, cut down: a dose 36 hours ago gives 1.
            BgCurveCorrectionSample(units, pre, post, min, ((now - at) / 86_400_000L).toInt())
        }
    }

    /** AI analysis of one day: the curve from the day's first meal on, with all its meals. */
    fun loadDayAnalysis(dayMs: Long, label: String) {
        // The label is set at once so the UI names the day while loading.
        _state.update { it.copy(dayAnalysis = BgAnalysisState.Loading, dayAnalysisLabel = label) }
        viewModelScope.launch {
            // Meals are matched by local midnight, so all meals of one calendar day fall together.
            val day = dayStartOf(dayMs)
            // Sorted so the first element is the earliest meal, the zero point of all minutes
            // below.
            val meals = _state.value.meals
                .filter { dayStartOf(it.createdAtMs) == day }
                .sortedBy { it.createdAtMs }
            runCatching {
                // A day without meals ends in the Error state.
                val first = meals.firstOrNull()?.createdAtMs ?: error("no meals")
                // Minutes from the first meal to the next midnight. Example: first meal at 18:30
                // gives 330.
                val span = ((day + 86_400_000L - first) / 60_000L).toInt()
                // One hour before the first meal is fetched, so the curve starts with negative
                // minutes.
                val samples = nightscoutRepository.fetchBgAround(first, 60, span)
                    .map { AnalyzeRepository.BgSample(((it.date - first) / 60_000L).toInt(), it.sgv.toInt()) }
                    .sortedBy { it.relMin }
                // Every meal becomes a "Meal Bolus" event with its user carbs, or the AI carbs
                // when none are set.
                val events = meals.map { m ->
                    BgCurveTreatment("Meal Bolus", ((m.createdAtMs - first) / 60_000L).toInt(), carbs = (m.userCarbs ?: m.aiCarbs).toDouble())
                }
                // totalCarbsG sums the AI values; userCarbsG sums user values, each falling back
                // to AI.
                val ctx = AnalyzeRepository.BgAnalysisContext(
                    mealDescription = meals.joinToString("; ") { m -> m.foods.joinToString(", ") { it.name } },
                    totalCarbsG = meals.sumOf { it.aiCarbs },
                    userCarbsG = meals.sumOf { it.userCarbs ?: it.aiCarbs },
                )
                // The answer text becomes the Success state.
                analyzeRepository.analyzeBgCurve(samples, ctx, first, profile = _state.value.nsProfile, allEvents = events)
            }.onSuccess { text ->
                _state.update { it.copy(dayAnalysis = BgAnalysisState.Success(text)) }
            }.onFailure { e ->
                logRepository.warn("Verlauf: Tages-Analyse fehlgeschlagen", e.message)
                // Both unreachable servers and the "no meals" case end here.
                _state.update { it.copy(dayAnalysis = BgAnalysisState.Error(SharedServerError.friendlyMessage(e.message))) }
            }
        }
    }


    /**
     * Returns the day analysis to idle and drops its label.
     */
    fun clearDayAnalysis() = _state.update { it.copy(dayAnalysis = BgAnalysisState.Idle, dayAnalysisLabel = null) }

    /**
     * Toggles a day key in collapsedDays.
     */
    fun toggleDay(dayKey: Long) = _state.update {
        it.copy(collapsedDays = if (dayKey in it.collapsedDays) it.collapsedDays - dayKey else it.collapsedDays + dayKey)
    }

    // ── Similar meals and compare ───────────────────────────────────────────

    fun loadSimilarMeals(meal: CarbCamMeal) {
        // Computed on the calling thread from the current list.
        val similar = similarTo(meal)
        // A new search clears earlier choices and overlays; every similar meal is highlighted.
        _state.update {
            it.copy(
                similarMeals = similar, similarSelectedIds = emptySet(),
                similarCompareSeries = emptyMap(), similarCompareMarkers = emptyMap(),
                similarHighlightIds = similar.map { s -> s.meal.createdAtMs }.toSet(),
            )
        }
    }

    /**
     * Toggles one createdAtMs in the compare choice.
     */
    fun toggleSimilarSelect(id: Long) = _state.update {
        it.copy(similarSelectedIds = if (id in it.similarSelectedIds) it.similarSelectedIds - id else it.similarSelectedIds + id)
    }

    /** BG curves and markers of the selected meal and the chosen similar meals, for the overlay. */
    fun loadSimilarCompareSeries() {
        // The selected meal comes first, then the chosen similar meals in similarity order.
        val s = _state.value
        val targets = listOfNotNull(s.selectedMeal) +
            s.similarMeals.map { it.meal }.filter { it.createdAtMs in s.similarSelectedIds }
        // Nothing to load without a selected meal or choices.
        if (targets.isEmpty()) return
        // Set before the launch so the UI shows loading at once.
        _state.update { it.copy(similarCompareLoading = true) }
        viewModelScope.launch {
            // The helper gets the targets and returns one triple per meal: key, points, markers.
            runCatching { coroutineScope { VerlaufViewModelSimilarCompareSeries(targets, this@VerlaufViewModel)(this) } }
                .onSuccess { series ->
                    _state.update {
                        // Both maps come from the same result, so series and markers always cover
                        // the same meals.
                        it.copy(
                            similarCompareSeries = series.associate { (id, points, _) -> id to points },
                            similarCompareMarkers = series.associate { (id, _, markers) -> id to markers },
                            similarCompareLoading = false,
                        )
                    }
                }
                .onFailure { e ->
                    logRepository.warn("Verlauf: Similar-Compare fehlgeschlagen", e.message)
                    // Loading stops and the error is shown; earlier series stay.
                    _state.update { it.copy(similarCompareLoading = false, error = SharedServerError.friendlyMessage(e.message)) }
                }
        }
    }

    /** Compares the BG curves of the multi-selected meals. */
    fun startCompare() {
        // Uses the multi-selection in list order.
        val meals = _state.value.selectedMeals()
        // A comparison needs at least two meals.
        if (meals.size < 2) return
        // Leaves multi-select and clears earlier compare data before loading.
        _state.update {
            it.copy(isCompareMode = true, compareMeals = meals, compareBgData = emptyMap(), isCompareLoading = true, multiSelectMode = false)
        }
        // loadCompare fills compareBgData or leaves compare mode on failure.
        viewModelScope.launch { loadCompare(meals) }
    }

    /**
     * Clears all compare data; the selection is not touched.
     */
    fun exitCompare() = _state.update {
        it.copy(isCompareMode = false, compareMeals = emptyList(), compareBgData = emptyMap(), isCompareLoading = false)
    }

    // ── Multi-select, context menu, edit ────────────────────────────────────

    fun enterMultiSelect() = _state.update { it.copy(multiSelectMode = true, selectedIds = emptySet()) }

    /**
     * Leaving also clears the selection.
     */
    fun exitMultiSelect() = _state.update { it.copy(multiSelectMode = false, selectedIds = emptySet()) }

    /**
     * Meals are selected by nsId, not createdAtMs.
     */
    fun toggleSelect(meal: CarbCamMeal) = _state.update {
        it.copy(selectedIds = if (meal.nsId in it.selectedIds) it.selectedIds - meal.nsId else it.selectedIds + meal.nsId)
    }

    /** Selects all [visibleIds], or clears them when all are already selected. */
    fun toggleSelectAll(visibleIds: List<String>) = _state.update {
        // Ids outside visibleIds stay selected in both branches. An empty list adds nothing.
        if (visibleIds.isNotEmpty() && it.selectedIds.containsAll(visibleIds)) it.copy(selectedIds = it.selectedIds - visibleIds.toSet())
        else it.copy(selectedIds = it.selectedIds + visibleIds)
    }

    /** Opens the selected meals combined into one in Scan. */
    fun onCombineSelected() {
        // Oldest first.
        val meals = _state.value.selectedMeals().sortedBy { it.createdAtMs }
        if (meals.size < 2) return
        // Leaves multi-select before Scan opens.
        exitMultiSelect()
        startEdit(MealActionBus.Action.CombineInScan(meals))
    }

    /**
     * Sets the meal shown in the context menu.
     */
    fun openContextMenu(meal: CarbCamMeal) = _state.update { it.copy(contextMenuMeal = meal) }

    /**
     * Clears the context menu meal.
     */
    fun dismissContextMenu() = _state.update { it.copy(contextMenuMeal = null) }

    /** Hands an edit or combine action to Scan and switches there. */
    fun startEdit(action: MealActionBus.Action) {
        // Posted first so the action is on the bus before the switch to Scan.
        mealActionBus.post(action)
        // tryEmit does not suspend; its result is ignored here.
        openTabSignal.tryEmit("scan")
    }

    /**
     * Deletes meals: hidden locally at once, then removed from Nightscout, the photo store and
     * Health Connect.
     */
    fun deleteMeals(meals: List<CarbCamMeal>) {
        // Deleted meals are matched by nsId.
        val ids = meals.map { it.nsId }.toSet()
        // The list, selection and detail drop the meals before any server call, so the UI changes
        // at once.
        _state.update {
            it.copy(
                meals = it.meals.filter { m -> m.nsId !in ids },
                selectedIds = it.selectedIds - ids,
                multiSelectMode = false,
                selectedMeal = it.selectedMeal?.takeIf { m -> m.nsId !in ids },
                contextMenuMeal = null,
            )
        }
        // Meals are handled one after another in one coroutine.
        viewModelScope.launch {
            for (meal in meals) {
                // Queued meals were never in Nightscout; only the queue row is removed. A suffix
                // that is not a number skips the meal.
                if (SharedLocalMealId.isPendingId(meal.nsId)) {
                    meal.nsId.removePrefix(SharedLocalMealId.PENDING_ID_PREFIX).toLongOrNull()?.let { pendingSaveDao.delete(it) }
                    continue
                }
                // A failed server delete is ignored; local data is still removed below.
                runCatching { nightscoutRepository.softDeleteTreatment(meal.nsId) }
                deleteMealData(meal)
                // Only meals with an entryId have a Health Connect entry to remove; failures are
                // ignored.
                meal.entryId?.let { eid -> runCatching { deleteHealthEntry(eid, meal.createdAtMs) } }
            }
            // Logs the requested count, whatever the outcome of each step.
            logRepository.info("Verlauf: Mahlzeiten geloescht", "count=${meals.size}")
        }
    }

    /** Sends a meal of the upload queue to Nightscout again; it leaves the queue once it is there. */
    fun retryPendingSave(meal: CarbCamMeal) {
        // The queue row id is the number after the pending prefix; without one nothing happens.
        val id = meal.nsId.removePrefix(SharedLocalMealId.PENDING_ID_PREFIX).toLongOrNull() ?: return
        viewModelScope.launch {
            // The meal is stored locally as changed, then pushed; a null push result counts as
            // failure. Success removes the queue row, failure keeps it with the error text.
            runCatching {
                val localId = nightscoutRepository.saveLocalDirty(meal.createdAtMs, meal.rawNotes, meal.entryId.orEmpty())
                nightscoutRepository.pushDirtyToNs(localId, meal.createdAtMs, meal.rawNotes) ?: error("NS push failed")
            }.onSuccess { pendingSaveDao.delete(id) }
                .onFailure { e -> pendingSaveDao.markFailed(id, error = e.message.orEmpty()) }
        }
    }

    /**
     * Saves the user note of a meal: the list and the cache change at once, the Nightscout PUT
     * follows in the background and is rolled back if it fails. Returns false when the note could
     * not be stored locally.
     */
    suspend fun saveMealNote(meal: CarbCamMeal, note: String): Boolean {
        // The old notes are kept so SaveMealNoteTask can restore them if the server update fails.
        val originalNote = meal.rawNotes
        val originalUserNote = meal.userNote.orEmpty()
        // The encoder puts the user note into the raw notes.
        val newNote = SharedMealNoteEncoder.withUserNote(meal.rawNotes, note)
        // Both writes share one runCatching; if the first throws, the meal is not marked dirty.
        val ok = runCatching {
            mealDao.updateRawNotes(meal.nsId, newNote)
            mealDao.setDirty(meal.nsId, true)
        }.isSuccess
        // Nothing in the state changes when the local write fails.
        if (!ok) return false
        // A blank note is shown as no note.
        val userNote = note.ifBlank { null }
        _state.update { st ->
            st.copy(
                meals = st.meals.map { if (it.nsId == meal.nsId) it.copy(rawNotes = newNote, userNote = userNote) else it },
                selectedMeal = st.selectedMeal?.let { if (it.nsId == meal.nsId) it.copy(rawNotes = newNote, userNote = userNote) else it },
            )
        }
        // The server update runs after the list has changed; this function returns without waiting
        // for it.
        viewModelScope.launch { SaveMealNoteTask(this@VerlaufViewModel, meal, newNote, originalNote, originalUserNote).run() }
        // True means stored locally, not that the server has it.
        return true
    }

    // ── Jump, tab, messages ─────────────────────────────────────────────────

    /** Marks a meal for the list to scroll to and highlight; [fromScan] after a save in Scan. */
    fun jumpToMeal(createdAtMs: Long, fromScan: Boolean = false) {
        // The list scrolls to and highlights the meal with this createdAtMs.
        _state.update { it.copy(jumpMealCreatedAtMs = createdAtMs, jumpFromScan = fromScan) }
    }

    /**
     * Clears the jump target and its Scan flag.
     */
    fun clearJumpHighlight() = _state.update { it.copy(jumpMealCreatedAtMs = null, jumpFromScan = false) }

    /** A double tap on the tab scrolls the list to the top and reloads it. */
    internal fun onTabDoubleTap() {
        // A new time value each tap, so each tap is a new request even if the rest of the state is
        // unchanged.
        _state.update { it.copy(scrollToTopRequestMs = System.currentTimeMillis()) }
        // Silent, so an active refresh is shared rather than repeated.
        refresh(silent = true)
    }

    /**
     * Clears all three message fields at once.
     */
    fun dismissMessage() = _state.update { it.copy(error = null, infoMessage = null, toastFailed = null) }

    /** Cluster hint for the foods just recognised in Scan, from similar meals of the last [days] days. */
    fun loadScanClusterHint(foodNames: List<String>, days: Int = 30, threshold: Double = 0.5) {
        // A cached answer for the same food names is shown without a request.
        clusterHintCache.get(foodNames)?.let { cached ->
            _state.update { it.copy(clusterHintText = cached.hint) }
            return
        }
        // The helper gets the names, this view model, the day range and the threshold.
        viewModelScope.launch { VerlaufViewModelScanClusterHint(foodNames, this@VerlaufViewModel, days, threshold)(this) }
    }

    fun loadClusterHints(days: Int) {
        // Loads the cluster pattern hints for the given number of days.
        viewModelScope.launch { loadClusterPatternHints(days) }
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The application must be a CarbCamApp; its container supplies every dependency.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarbCamApp
                val c = app.container
                // Each DAO comes from the one database of the container.
                VerlaufViewModel(
                    nightscoutRepository = c.nightscoutRepository,
                    mealDao = c.database.mealDao(),
                    photoRepository = c.photoRepository,
                    logRepository = c.logRepository,
                    settingsStore = c.settingsStore,
                    analyzeRepository = c.analyzeRepository,
                    healthConnectService = c.healthConnectService,
                    clusterHintCache = c.clusterHintCache,
                    bgAnalysisDao = c.database.bgAnalysisDao(),
                    pendingSaveDao = c.database.pendingSaveDao(),
                    mealQualityDao = c.database.mealQualityDao(),
                    locationRepository = c.locationRepository,
                    mealActionBus = c.mealActionBus,
                    scanActive = c.scanActive,
                    openTabSignal = c.openTabSignal,
                    verlaufRefreshSignal = c.verlaufRefreshSignal,
                    verlaufTabDoubleTapSignal = c.verlaufTabDoubleTapSignal,
                )
            }
        }
    }

/**
 * Key is the meal's nsId, as compareBgData expects.
 */
private suspend fun loadMealBg(meal: CarbCamMeal): Pair<String, List<BgPoint>> {
    val cached = mealBgCache[meal.createdAtMs]
    // Points cached by selectMeal are reused as they are.
    if (cached != null) return meal.nsId to cached
    // Two hours before to twelve hours after the meal.
    val points = nightscoutRepository.fetchBgAround(meal.createdAtMs, minutesBefore = 120, minutesAfter = 720)
        .map { BgPoint(((it.date - meal.createdAtMs) / 60_000.0).toFloat(), it.sgv.toFloat(), it.date) }
        .sortedBy { it.timestampMs }
    // Cached for later selections and comparisons.
    mealBgCache[meal.createdAtMs] = points
    return meal.nsId to points
}

private suspend fun compareMeals(meals: List<CarbCamMeal>) = coroutineScope {
    // All meals load in parallel; awaitAll fails as soon as one load fails.
    meals.map { meal -> async { loadMealBg(meal) } }.awaitAll()
}

private suspend fun loadCompare(meals: List<CarbCamMeal>) {
    // Any failed load makes the whole comparison fail.
    runCatching { compareMeals(meals) }
        .onSuccess { list ->
            val map = list.toMap()
            // A count message is shown once all curves are in.
            _state.update {
                it.copy(
                    compareBgData = map,
                    isCompareLoading = false,
                    infoMessage = "${meals.size} Mahlzeiten im Vergleich"
                )
            }
            // Logs the count and the total points loaded.
            logRepository.info("Verlauf: Compare-Mode geladen",
                "meals=${meals.size} totalPoints=${map.values.sumOf { v -> v.size }}")
        }
        .onFailure { e ->
            logRepository.error("Verlauf: Compare-Load fehlgeschlagen", e.message)
            // On failure compare mode is left and all compare data is cleared.
            _state.update {
                it.copy(
                    isCompareMode = false,
                    compareMeals = emptyList(),
                    compareBgData = emptyMap(),
                    isCompareLoading = false,
                    error = SharedServerError.friendlyMessage(e.message)
                )
            }
        }
}
}

/** Local midnight of the day that holds [ms]. */
internal fun dayStartOf(ms: Long): Long = Calendar.getInstance().apply {
    // Uses the default time zone. Example: 14:37 on a day gives 00:00:00.000 of that same day.
    timeInMillis = ms
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis
