package de.be10.carbcam.viewmodel

import androidx.lifecycle.viewModelScope
import de.be10.carbcam.data.db.AnalysisCacheEntity
import de.be10.carbcam.data.db.PendingSaveEntity
import de.be10.carbcam.data.repository.CurrentScanState
import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.shared.util.NoteEncoderFoodInput
import de.be10.carbcam.shared.util.NoteEncoderFpeInput
import de.be10.carbcam.shared.util.NoteEncoderLocationInput
import de.be10.carbcam.shared.util.SharedMealNoteEncoder
import de.be10.carbcam.shared.util.SharedServerError
import de.be10.carbcam.util.CarbCamAnalytics
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Save the meal: cache and upload photos, build the NS note, store the meal
 * locally and queue it for a later upload on network errors.
 */
internal suspend fun ScanViewModel.saveScanMeal(
    analysis: AnalysisPayload,
    st: ScanViewModel.ScanUiState,
) {
    // Settings are read once per save. A read failure must not abort the save.
    val settings = runCatching { settingsStore.data.first() }
        .onFailure { logRepository.error("Scan: Save settings-read fail", it.message) }
        .getOrNull()

    // Bolus reminder registration when the meal has carbs.
    if (settings?.bolusReminderEnabled == true) {
        // A null carb total counts as 0, so no reminder is scheduled.
        val carbs = analysis.total_carbs_g ?: 0
        if (carbs > 0) {
            // This runs before the save and does not depend on whether the save succeeds.
            runCatching { onMealSaved() }
                .onFailure { logRepository.warn("Reminder: Bolus", "schedule fail: ${it.message}") }
        }
    }

    // ── Resolve group_id for the note ────────────────────────────────────────
    val activeGroupId = resolveGroupId(st, settings)

    // ── LAYER 1: Show loading state ──
    val saveStartTime = System.currentTimeMillis()
    // Both the success and failure paths below reset isLoading.
    _state.update { it.copy(isLoading = true, statusMessage = null) }

    // ── LAYERS 2-4: Best-effort persistent save ──
    runCatching {
        // LAYER 2: Write local photo cache before any upload.
        // A file IO error must NOT abort the meal save.
        runCatching {
            // The photo cache is written before any upload, so local copies exist even when the
            // upload fails.
            photoRepository.cacheLocalImageUris(st.mealTimeMs, st.entryId, st.imageUris)
        }.onSuccess { savedCount ->
            if (savedCount == 0 && st.imageUris.isNotEmpty()) {
                // Zero saved files with images present is the case that needs a warning. Zero
                // saved with no images is normal.
                logRepository.warn("Foto: Photo-Cache leer", "eid=${st.entryId.take(8)} uris=${st.imageUris.size} saved=0")
            } else {
                logRepository.info("Foto: Photo-Cache geschrieben", "eid=${st.entryId.take(8)} saved=$savedCount uris=${st.imageUris.size}")
            }
        }.onFailure {
            logRepository.warn("Foto: Photo-Cache fehlgeschlagen", it.message ?: it.javaClass.simpleName)
        }

        // Resolve photo refs: carry over from previous save, or fall back to upload
        val carriedPhotoRefs = st.serverPhotoId?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
        // && binds tighter than ||, so carried refs are reused when there are at least as many as
        // images, or when there are no images at all. Example: refs "a, b" with 2 images are
        // reused, but 1 ref with 2 images triggers an upload.
        val photoRefs = if (carriedPhotoRefs.isNotEmpty() && carriedPhotoRefs.size >= st.imageUris.size || st.imageUris.isEmpty()) {
            carriedPhotoRefs
        } else {
            // A failed or empty upload falls back to the carried refs. The distinct() below drops
            // duplicate refs from either source.
            runCatching { photoRepository.uploadPhotos(st.imageUris, st.entryId) }
                .onFailure { logRepository.error("Upload: Foto fehlgeschlagen", it.message) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?: carriedPhotoRefs
        }.distinct()

        // ── Photo diagnostic: trace photoRefs through the save pipeline ──
        logRepository.info(
            "Scan: photoRefs",
            "source=${when {
                photoRefs.isEmpty() && st.imageUris.isEmpty() -> "no-images"
                photoRefs.isEmpty() -> "FAILED-empty"
                carriedPhotoRefs.isNotEmpty() && carriedPhotoRefs.size >= st.imageUris.size -> "carried"
                else -> "upload-fallback"
            }} " +
            "count=${photoRefs.size} eid=${st.entryId.take(8)}"
        )

        val noteFoods = analysis.foods.map { NoteEncoderFoodInput(it.name, it.portion_g, it.carbs_g, it.category) }
        // The FPE block is included only for positive FPE carbs. The delay defaults to 180
        // minutes.
        val fpeForNote = analysis.fpe?.carbs_g?.takeIf { it > 0 }?.let { fpeCarbs ->
            NoteEncoderFpeInput(fpeCarbs, analysis.fpe?.delay_min ?: 180)
        }
        // When the skip-once flag is set, the captured location is left out of this note.
        val capturedLocation = if (_skipLocationOnce.value) null else _capturedLocation.value
        val locationForNote = capturedLocation?.let { NoteEncoderLocationInput(it.latitude, it.longitude, it.name) }
        // Location diagnostic
        if (capturedLocation != null) {
            logRepository.info("Scan: Save", "Location included: ${capturedLocation.name}")
        } else {
            logRepository.warn("Scan: Save", "Location is NULL — not included in note")
        }
        // User-entered values take precedence over the values computed from the analysis.
        val effectiveKcal = st.userKcal ?: analysis.totalKcalComputed
        val effectiveFat = st.userFatG ?: analysis.totalFatGComputed
        val effectiveProtein = st.userProteinG ?: analysis.totalProteinGComputed
        val note = SharedMealNoteEncoder.buildNote(
            foods = noteFoods, userCarbs = st.userCarbsInt,
            gi = analysis.total_gi_weighted,
            kcal = effectiveKcal,
            fat = effectiveFat,
            protein = effectiveProtein,
            fpe = fpeForNote,
            aiFpeCarbsG = st.originalAnalysis?.fpe?.carbs_g,
            photos = photoRefs,
            entryId = st.entryId,
            location = locationForNote,
            userNote = _mealNote.value,
            groupId = activeGroupId,
        )

        // LAYER 3: Store the meal locally
        val localId = nightscoutRepository.saveLocalDirty(
            createdAtMs = st.mealTimeMs, notes = note, entryId = st.entryId
        )

        // Soft-delete superseded treatment (non-critical, best-effort)
        st.editingNsId?.let { oldId ->
            runCatching { nightscoutRepository.softDeleteTreatment(oldId) }
                .onFailure { logRepository.warn("Scan: Alter Edit-Eintrag soft-delete fail", "nsId=${oldId} err=${it.message}") }
        }

        // Log when NS is not configured
        if (settings?.isConfigured() != true) {
            logRepository.info("Lokal speichern", "NS nicht konfiguriert, Mahlzeit in lokalem Cache abgelegt.")
        }

        // Returned as a Triple so the success path gets the local id, the superseded NS id and the
        // final note.
        Triple(localId, st.editingNsId, note)
    }.onSuccess { (localId, editingNsId, note) ->
        // LAYER 4: UI UPDATE (SUCCESS PATH)
        verlaufRefreshSignal.tryEmit(st.mealTimeMs)

        // ── Health Connect: Write meal nutrition to Health Connect in the background ──
        if (settings?.healthSyncEnabled == true && healthConnectService != null) {
            // Health sync runs only after a successful local save, and it runs apart from the
            // Nightscout upload.
            viewModelScope.launch(Dispatchers.IO) {
                syncHealth(st, analysis)
            }
        }

        // ── Upload to Nightscout in the background ───────────────
        // Only when Nightscout is selected and configured.
        val shouldUploadToNs = settings?.useNightscout == true && settings?.isNsConfigured() == true
        if (shouldUploadToNs) {
            viewModelScope.launch(Dispatchers.IO) {
                // The local id lets the background upload refer to the locally stored dirty entry.
                syncNightscout(editingNsId, localId, st, note)
            }
        }

        // ── Remember the current scan ──
        currentScanState.set(CurrentScanState.Snapshot(analysis, st.imageUris, st.userCarbsInt, st.mealTimeMs))

        // Cache the analysis payload together with the provider and model used.
        runCatching {
            // Provider and model are added only to this local cache copy of the analysis.
            val localOnly = analysis.copy(used_provider = st.usedProvider, used_model = st.usedModel)
            val json = analysisJson.encodeToString(AnalysisPayload.serializer(), localOnly)
            analysisCacheDao.upsert(
                AnalysisCacheEntity(
                    tsKey = st.mealTimeMs,
                    json = json,
                    cachedAtMs = System.currentTimeMillis(),
                )
            )
        }.onFailure { logRepository.warn("KI: Analyse-Cache Write fehlgeschlagen", it.message) }

        // This sums the per-food carbs, which can differ from the user's carb value.
        val totalCarbs = analysis.foods.sumOf { it.carbs_g }
        val logMsg = if (shouldUploadToNs) "Mahlzeit gespeichert (NS)" else "Mahlzeit lokal gespeichert"
        logRepository.info("Scan: $logMsg", "carbs=${totalCarbs}g")
        CarbCamAnalytics.logMealSaved(if (shouldUploadToNs) "nightscout" else "local")

        // Correction-applied telemetry — only fires when the user actually
        // changed the carb value (`userCarbsInt != aiCarbs`).
        val userCarbs = st.userCarbsInt
        // A null user value means no manual carb entry, so no correction event is sent.
        if (userCarbs != null && userCarbs != st.aiCarbs) {
            val diff = userCarbs - st.aiCarbs
            val absDiff = kotlin.math.abs(diff)
            // Example: user 45 g against AI 30 g gives a diff of 15, logged as "medium" and "up".
            // A difference of 5 or less is "small".
            val size = when {
                absDiff <= 5 -> "small"
                absDiff <= 15 -> "medium"
                else -> "large"
            }
            CarbCamAnalytics.logCorrectionApplied(
                bucket = size,
                direction = if (diff > 0) "up" else "down",
            )
        }

        // Log the AI model used
        if (st.usedModel != null) {
            // The user's value is logged when set; otherwise the AI value is logged.
            val carbsForLog = userCarbs ?: st.aiCarbs
            viewModelScope.launch {
                // Both branches return the provider unchanged unless it is null, in which case
                // "gemini" is logged.
                val provider = when (st.usedProvider) {
                    "gemini", "openrouter" -> st.usedProvider
                    else -> st.usedProvider ?: "gemini"
                }
                logRepository.info(
                    msg = "KI: Verarbeitung",
                    data = buildString {
                        append("provider=").append(provider)
                        append(" model=").append(st.usedModel)
                        append(" mealTimeMs=").append(st.mealTimeMs)
                        append(" carbs=").append(carbsForLog).append("g")
                        append(" entryId=").append(st.entryId.take(8))
                    },
                )
            }
        }

        _state.update { cur ->
            cur.copy(
                isLoading = false,
                saveSuccess = true,
            )
        }
    }.onFailure { e ->
        // ── LAYER 4 FAIL PATH: Save failed ──
        val totalCarbs = analysis.foods.sumOf { it.carbs_g }
        // saveStartTime lets the error details include how long the save ran before it failed.
        val errorDetails = buildNsErrorDetails(e, settings, saveStartTime, totalCarbs)
        logRepository.error("NS: Upload fehlgeschlagen", errorDetails)

        // Transient network errors → queue for background retry; all other
        // errors surface immediately as a status message.
        val isNetworkError = e is UnknownHostException
                || e is ConnectException
                || e is SocketTimeoutException
                || e is SocketException
                || e is SSLException          // TLS handshake failure
                || e is InterruptedIOException
                || e.message?.contains("Unable to resolve host") == true
                || e.message?.contains("timeout", ignoreCase = true) == true
        // Only network-type errors are queued. Any other error shows a message, leaves saveSuccess
        // unchanged and writes nothing to the queue.
        if (!isNetworkError) {
            _state.update {
                it.copy(
                    isLoading = false,
                    statusMessage = SharedServerError.friendlyMessage(e.message),
                )
            }
            return@onFailure
        }

        // Build note for queue
        val mergedFoods = analysis.foods.map { NoteEncoderFoodInput(it.name, it.portion_g, it.carbs_g, it.category) }
        val fpeForNote = analysis.fpe?.carbs_g?.takeIf { it > 0 }?.let { fpeCarbs ->
            NoteEncoderFpeInput(fpeCarbs, analysis.fpe?.delay_min ?: 180)
        }
        // This note carries the previously saved photo refs and the captured location, and
        // user-entered kcal, fat and protein take precedence over the analysis values.
        val pendingLocation = if (_skipLocationOnce.value) null else _capturedLocation.value
        val pendingNote = SharedMealNoteEncoder.buildNote(
            foods = mergedFoods, userCarbs = st.userCarbsInt,
            gi = analysis.total_gi_weighted,
            kcal = st.userKcal ?: analysis.totalKcalComputed,
            fat = st.userFatG ?: analysis.totalFatGComputed,
            protein = st.userProteinG ?: analysis.totalProteinGComputed,
            fpe = fpeForNote,
            aiFpeCarbsG = st.originalAnalysis?.fpe?.carbs_g,
            photos = st.serverPhotoId?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList(),
            entryId = st.entryId,
            location = pendingLocation?.let { NoteEncoderLocationInput(it.latitude, it.longitude, it.name) },
            userNote = _mealNote.value,
            groupId = activeGroupId,
        )

        // Map the failure to a queue reason
        val httpCode = (e as? HttpException)?.code()
        val reason = when {
            httpCode == 401 -> I18n.nsHttp401Reason
            httpCode == 403 -> I18n.nsHttp403Reason
            httpCode == 404 -> I18n.nsHttp404Reason
            // Example: a 503 maps to nsHttp5xxReason(503).
            httpCode != null && httpCode in 500..599 -> I18n.nsHttp5xxReason(httpCode)
            // With no HTTP response, the raw exception text is the reason, capped at 200
            // characters.
            httpCode == null -> e.message?.take(200) ?: "Netzwerk-Fehler"  // no HTTP response: raw exception text
            else -> "HTTP $httpCode"   // other HTTP codes
        }

        // A failed queue insert is logged and reported to the UI as a failure.
        val queued = runCatching {
            pendingSaveDao.insert(
                PendingSaveEntity(
                    createdAtMs = st.mealTimeMs,
                    notes = pendingNote,
                    entryId = st.entryId,
                    retryCount = 1,
                    lastError = reason,
                    queuedAtMs = System.currentTimeMillis(),
                )
            )
            logRepository.info("Offline-Queue: Upload vorgemerkt", "Mahlzeit lokal gespeichert, wird später hochgeladen reason=$reason http=${httpCode ?: "-"}")
        }.onFailure { ex ->
            logRepository.error("Offline-Queue: DB-Insert fehlgeschlagen", ex.message)
        }.isSuccess

        // A queued network failure is reported to the UI as a success with no message, since the
        // meal will be uploaded later.
        _state.update {
            it.copy(
                isLoading = false,
                saveSuccess = if (queued) true else it.saveSuccess,
                statusMessage = if (queued) null else SharedServerError.friendlyMessage(e.message),
            )
        }
    }
}
