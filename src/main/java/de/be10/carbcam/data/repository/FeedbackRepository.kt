/*
 * Sends meal feedback to a remote endpoint through the proxy API and mirrors each submission as a
 * row in a local feedback table, keyed by the server id once it is known. sendFeedback builds the
 * payload from the draft, the stored settings and an optional log snapshot, posts it, then either
 * updates the local row for the targeted server id or inserts a new one. pollStatus and
 * fetchThread later pull status, comments and message threads for stored server ids back into
 * those rows. postReply sends a reply and then re-fetches the thread. On a thread fetch or reply,
 * a 404 whose error body contains feedback_not_found deletes the matching local row.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.db.FeedbackDao
import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.FeedbackFood
import de.be10.carbcam.shared.api.FeedbackPostBody
import de.be10.carbcam.shared.api.FeedbackReplyBody
import de.be10.carbcam.shared.api.FeedbackThreadMessage
import de.be10.carbcam.shared.api.FeedbackThreadResponse
import de.be10.carbcam.shared.api.LogLineWire
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Feedback: POST an den Feedback-Endpunkt, lokale Historie in Room,
 * Status-Poll, Thread-Abruf und Antworten.
 */
class FeedbackRepository(
    private val settingsStore: SettingsStore,
    private val proxyApi: CarbCamProxyApi,
    private val feedbackDao: FeedbackDao,
    private val logRepository: LogRepository,
) {

    /**
     * TIER and FEEDBACK_TOKEN are passed on every proxy call in this class, and sendFeedback also
     * puts the token into the payload; each URL belongs to exactly one method.
     */
    companion object {
        const val TIER = "free"
        const val FEEDBACK_TOKEN = "FEEDBACK_TOKEN_PLACEHOLDER"
        const val FEEDBACK_URL = "https://feedback.example/de/carbcam-feedback.html"
        const val FEEDBACK_STATUS_URL = "https://feedback.example/de/carbcam-feedback-status.html"
        const val FEEDBACK_THREAD_URL = "https://feedback.example/de/carbcam-feedback-thread.html"
        const val FEEDBACK_REPLY_URL = "https://feedback.example/de/carbcam-feedback-reply.html"
        const val FB_TO_EMAIL = "support@app.example"

        // Ohne encodeDefaults werden Default-Werte nicht mitgeschickt.
        private val JSON = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = false }

        /**
         * Unlike the two private serializers, this one is public; pollStatus and fetchThread use
         * it to encode the message lists they store as repliesJson, so changing it changes the
         * stored format.
         */
        val MessageListSer: KSerializer<List<FeedbackThreadMessage>> = ListSerializer(FeedbackThreadMessage.serializer())
        private val FoodListSer = ListSerializer(FeedbackFood.serializer())
        private val LogListSer = ListSerializer(LogLineWire.serializer())
    }

    /**
     * Settings are read once via first(), so the payload uses the values current at call time.
     * createdAt serves as sentAtMs and as the last-resort serverId. The method throws on a
     * transport failure, a non-2xx status, a null body or a body with error set. The database is
     * written only after all those checks pass, so a failed send adds no row and leaves an
     * existing row unchanged.
     */
    suspend fun sendFeedback(draft: FeedbackDraft): SendResult {
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val createdAt = System.currentTimeMillis()

        // ts wird als ISO-String gesendet, nicht als Epoch-ms.
        val debugLogLines: List<LogLineWire> =
            if (draft.includeLog) logRepository.snapshot(250).map { line ->
                LogLineWire(
                    ts = LogRepository.isoFormat(line.ts),
                    level = line.level,
                    msg = line.msg,
                    data = line.data,
                )
            } else emptyList()

        // Bei einer Aktualisierung die gespeicherten Debug-Logs des Originals mitschicken.
        val existingLocal = draft.updateOf?.let { feedbackDao.byServerId(it) }
        // A corrupt stored log yields null with a warning instead of aborting the send, so
        // previous_logs is then sent as null.
        val previousDebugLogs: List<LogLineWire>? = existingLocal?.debugLogJson?.let { raw ->
            runCatching { JSON.decodeFromString(LogListSer, raw) }
                .onFailure { logRepository.warn("Feedback: debug-log decode", it.message ?: "?") }.getOrNull()
        }

        // ai_carbs and uploaded_carbs both carry the AI estimate; the user's own value travels
        // separately as user_carbs.
        val payload = FeedbackPostBody(
            _token = FEEDBACK_TOKEN,
            app_version = AppVersion.current,
            install_id = installId,
            tier = TIER,
            ns_url = settings.effectiveUrl,
            ns_units = settings.nsUnits,
            meal_time = LogRepository.isoFormat(draft.mealTimeMs),
            ai_carbs = draft.aiCarbs,
            user_carbs = draft.userCarbs,
            uploaded_carbs = draft.aiCarbs,
            upload_source = "ki",
            foods = draft.foods,
            note = draft.note,
            reply_email = settings.fbReplyEmail.takeIf { it.isNotBlank() },
            photo_base64 = draft.photoBase64,
            photo_ids = draft.photoIds,
            debug_log = debugLogLines,
            screen_size = screenSize(),
            update_of = draft.updateOf,
            previous_logs = previousDebugLogs,
        )

        logRepository.info(
            if (draft.updateOf != null) "Feedback aktualisieren" else "Feedback senden",
            "foods=${draft.foods.size} update_of=${draft.updateOf}",
        )

        val label = "feedback.post"
        val t0 = System.currentTimeMillis()
        // The perf entry is written before getOrThrow, so a thrown network error is timed and
        // logged with the (FAILED) suffix before it propagates; an HTTP error status still counts
        // as success here and is handled just below.
        val response = runCatching {
            proxyApi.postFeedback(FEEDBACK_URL, FEEDBACK_TOKEN, installId, TIER, AppVersion.current, payload)
        }.also { logRepository.perf(if (it.isSuccess) label else "$label (FAILED)", System.currentTimeMillis() - t0) }.getOrThrow()
        if (!response.isSuccessful) {
            // Only the first 300 characters of the error body go into the log and into the
            // exception message.
            val body = response.errorBody()?.string().orEmpty().take(300)
            logRepository.error("Feedback: POST ${response.code()}", body)
            throw IllegalStateException("HTTP ${response.code()}: $body")
        }
        val body = response.body() ?: throw IllegalStateException("Leere Feedback-Antwort")
        // A 2xx response can still carry an error field, and its text becomes the exception
        // message.
        body.error?.let { throw IllegalStateException(it) }

        // update_of war gesetzt, der Server hat aber einen neuen Eintrag mit eigener id
        // angelegt statt den bestehenden zu aktualisieren.
        val insertFallback = draft.updateOf != null
            && body.updated != true
            && body.id != null && body.id != draft.updateOf
        // Example: updateOf = 17, the server answers id = 42 and updated is not true, so
        // insertFallback is true. It is false if the server answers id = 17, updated = true or no
        // id at all.
        if (insertFallback) {
            logRepository.warn("Feedback: update_of nicht gefunden \u2192 Insert-Fallback", "alt=${draft.updateOf} neu=${body.id}")
        }

        // serverId: id vom Server, sonst update_of, sonst createdAt als Ersatz.
        val serverId = body.id ?: draft.updateOf ?: createdAt

        // Bestehenden lokalen Eintrag ersetzen; repliesJson nur beim Insert-Fallback leeren.
        if (existingLocal != null) {
            // mealTimeMs is not part of this copy, so an update keeps the original meal time.
            // serverId changes only when the server created a new entry. aiCarbs and userCarbs are
            // truncated toward zero, so 42.7 is stored as 42.
            feedbackDao.update(
                existingLocal.copy(
                    serverId = if (insertFallback) serverId else existingLocal.serverId,
                    sentAtMs = createdAt,
                    aiCarbs = draft.aiCarbs.toInt(),
                    userCarbs = draft.userCarbs?.toInt(),
                    foodsCount = draft.foods.size,
                    notePreview = draft.note.take(80),
                    foodsJson = JSON.encodeToString(FoodListSer, draft.foods),
                    note = draft.note,
                    debugLogJson = JSON.encodeToString(LogListSer, debugLogLines),
                    status = "pending",
                    statusComment = null,
                    repliesJson = if (insertFallback) null else existingLocal.repliesJson,
                ),
            )
            // Returns early with the existing row's local id, so an update never creates a second
            // row.
            return SendResult(serverId, existingLocal.id, wasInsertFallback = insertFallback)
        }

        // Reached for a fresh send, or when updateOf was set but no local row has that server id.
        // The new row takes mealTimeMs from the draft and has no replies yet. The same
        // 80-character note preview and toInt truncation apply as in the update branch.
        val localId = feedbackDao.upsert(
            FeedbackEntity(
                serverId = serverId,
                sentAtMs = createdAt,
                mealTimeMs = draft.mealTimeMs,
                aiCarbs = draft.aiCarbs.toInt(),
                userCarbs = draft.userCarbs?.toInt(),
                foodsCount = draft.foods.size,
                notePreview = draft.note.take(80),
                foodsJson = JSON.encodeToString(FoodListSer, draft.foods),
                note = draft.note,
                debugLogJson = JSON.encodeToString(LogListSer, debugLogLines),
                status = "pending",
            ),
        )
        return SendResult(serverId, localId, wasInsertFallback = insertFallback)
    }

    /**
     * The device's screen size in pixels, e.g. "1080x2400", for the screen_size field; "unknown"
     * when the display metrics can't be read.
     */
    private fun screenSize(): String = runCatching {
        // Resources.getSystem() gives the system-wide display metrics. A width of 0 produces a
        // string starting with 0x, which is mapped to unknown just like an exception.
        val m = android.content.res.Resources.getSystem().displayMetrics
        "${m.widthPixels}x${m.heightPixels}"
    }.getOrNull()?.takeIf { !it.startsWith("0x") } ?: "unknown"

    /**
     * Thin pass-throughs to the DAO; the default of 50 matches the window that pollStatus reads.
     */
    fun observeHistory(limit: Int = 50) = feedbackDao.observeRecent(limit)
    suspend fun getHistory(limit: Int = 50) = feedbackDao.recent(limit)
    suspend fun getById(localId: Long) = feedbackDao.byId(localId)

    /** Pollt den Status der letzten Feedback-Eintraege mit Server-ID und schreibt ihn in die DB. */
    suspend fun pollStatus() {
        // Rows without a server id cannot be queried and are skipped; if none remain, no request
        // is made.
        val all = feedbackDao.recent(50).filter { it.serverId != null }
        if (all.isEmpty()) return
        // The ids go as one comma-separated parameter, for example 3,7,12.
        val ids = all.mapNotNull { it.serverId }.joinToString(",")
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val appVersion = AppVersion.current
        val label = "feedback.status.poll"
        val t0 = System.currentTimeMillis()
        // Unlike sendFeedback, failures here are not rethrown. An exception, a non-2xx status or a
        // null body each log at most a warning and return without changing the database.
        val response = runCatching {
            proxyApi.getFeedbackStatus(
                url = FEEDBACK_STATUS_URL,
                bearerToken = FEEDBACK_TOKEN,
                idsCsv = ids,
                installId = installId,
                tier = TIER,
                appVersion = appVersion,
            )
        }.also { logRepository.perf(if (it.isSuccess) label else "$label (FAILED)", System.currentTimeMillis() - t0) }
        response.onFailure { logRepository.warn("Feedback: Status Poll fehlgeschlagen", it.message) }
        val body = response.getOrNull() ?: return
        if (!body.isSuccessful) { logRepository.warn("Feedback: Status ${body.code()}"); return }
        val items = body.body() ?: return
        // Each item writes status and comment by server id. The last argument is the device's
        // current time when the server sent updated_at, and null otherwise. Messages are stored
        // only when present, so a null messages list leaves stored replies as they are, and an
        // encode failure skips only that item's replies.
        items.forEach { item ->
            feedbackDao.updateStatus(item.id, item.status, item.comment, if (item.updated_at != null) System.currentTimeMillis() else null)
            item.messages?.let { msgs ->
                runCatching { JSON.encodeToString(MessageListSer, msgs) }
                    .onFailure { logRepository.warn("Feedback: msgs encode", it.message ?: "?") }
                    .getOrNull()?.let { feedbackDao.updateRepliesJson(item.id, it) }
            }
        }
        logRepository.info("Feedback: Status aktualisiert", "${items.size} Eintraege")
    }

    /**
     * Message id and timestamp as returned in the server's reply response; the timestamp stays an
     * unparsed string.
     */
    data class ReplyResult(val messageId: Long, val timestamp: String)

    /**
     * Holt den Verlauf eines Feedback-Eintrags vom Server und speichert die Nachrichten
     * lokal. Liefert null bei Fehler oder leerer Antwort.
     */
    suspend fun fetchThread(serverId: Long): FeedbackThreadResponse? {
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val appVersion = AppVersion.current
        val label = "feedback.thread.fetch"
        val t0 = System.currentTimeMillis()
        /**
         * Everything, including the 404 cleanup and the local save, runs inside runCatching, so
         * any exception yields null. An early null return after an HTTP error still counts as
         * success for the perf entry; only thrown exceptions get the (FAILED) label.
         */
        val result = runCatching {
            val response = proxyApi.getFeedbackThread(
                url = FEEDBACK_THREAD_URL,
                bearerToken = FEEDBACK_TOKEN,
                anchorId = serverId,
                installId = installId,
                tier = TIER,
                appVersion = appVersion,
            )
            if (!response.isSuccessful) {
                val body = response.errorBody()?.string().orEmpty().take(200)
                logRepository.warn("Feedback: Thread ${response.code()}", "id=$serverId body=$body")
                // Serverseitig geloeschter Eintrag: lokal mitloeschen.
                if (response.code() == 404 && body.contains("feedback_not_found")) {
                    // The 404 alone does not trigger deletion: the marker must also appear within
                    // the first 200 characters of the error body.
                    deleteByServerId(serverId)
                }
                return@runCatching null
            }
            val data = response.body() ?: return@runCatching null
            // Nachrichten-JSON lokal speichern, wie in pollStatus.
            runCatching { JSON.encodeToString(MessageListSer, data.messages) }
                .onFailure { logRepository.warn("Feedback: thread encode", it.message ?: "?") }
                .getOrNull()?.let { feedbackDao.updateRepliesJson(serverId, it) }
            // Returned even if saving the messages locally failed, since that failure is only
            // logged.
            data
        }.also { logRepository.perf(if (it.isSuccess) label else "$label (FAILED)", System.currentTimeMillis() - t0) }
        return result.getOrNull()
    }

    /**
     * Antwort auf ein Feedback senden.
     * Bei verwaistem serverId (404 feedback_not_found) loescht [deleteByServerId] den lokalen Eintrag.
     */
    suspend fun postReply(
        serverId: Long,
        text: String,
        includeDebugLog: Boolean,
        photoBase64: String? = null,
        debugLog: String? = null,
    ): ReplyResult {
        // Checked before settings are read or the network is called, so a blank text never reaches
        // the server.
        if (text.isBlank()) throw IllegalArgumentException("Reply-Text darf nicht leer sein")
        val settings = settingsStore.data.first()
        val installId = InstallId.fromSettings(settings)
        val appVersion = AppVersion.current
        // Mitgeschickter Log-Text hat Vorrang, sonst Text-Dump des Log-Snapshots.
        val debugLogText: String? = when {
            // Example: a non-blank debugLog is sent as given even when includeDebugLog is false.
            // With debugLog null and includeDebugLog true, each snapshot(250) line becomes [ts]
            // level msg, plus the data after a space when present, and an empty joined result
            // becomes null.
            !debugLog.isNullOrBlank() -> debugLog
            includeDebugLog -> logRepository.snapshot(250)
                .joinToString("\n") { line ->
                    val data = line.data?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
                    "[${LogRepository.isoFormat(line.ts)}] ${line.level} ${line.msg}$data"
                }
                .takeIf { it.isNotBlank() }
            else -> null
        }
        val body = FeedbackReplyBody(
            feedback_id = serverId,
            text = text,
            include_debug_log = includeDebugLog,
            photo_base64 = photoBase64?.takeIf { it.isNotBlank() },
            debug_log = debugLogText,
        )
        // There is no runCatching here, so transport exceptions from the proxy call propagate to
        // the caller, and no perf entry is written.
        val response = proxyApi.postFeedbackReply(
            url = FEEDBACK_REPLY_URL,
            bearerToken = FEEDBACK_TOKEN,
            installId = installId,
            tier = TIER,
            appVersion = appVersion,
            body = body,
        )
        if (!response.isSuccessful) {
            val err = response.errorBody()?.string().orEmpty().take(200)
            logRepository.error("Feedback: Reply ${response.code()}", err)
            // The local row is deleted before FeedbackNotFoundException is thrown, so a caller
            // catching it finds the entry already gone.
            if (response.code() == 404 && err.contains("feedback_not_found")) {
                deleteByServerId(serverId)
                throw FeedbackNotFoundException(serverId)
            }
            throw IllegalStateException("Reply HTTP ${response.code()}: $err")
        }
        val data = response.body() ?: throw IllegalStateException("Leere Reply-Antwort")
        logRepository.info("Feedback: Antwort gesendet", "feedback_id=$serverId message_id=${data.message_id}")
        // Verlauf neu laden, damit die neue Nachricht lokal gespeichert ist; Fehler werden ignoriert.
        runCatching { fetchThread(serverId) }
        // The result does not depend on the thread refresh; a failed refresh still leaves the
        // reply reported as sent.
        return ReplyResult(messageId = data.message_id, timestamp = data.timestamp)
    }

    /** Loescht den lokalen Eintrag zu einer Server-ID. No-op ohne lokale Zeile. */
    suspend fun deleteByServerId(serverId: Long) {
        // Looks up by server id first because deletion works by local id. Called from fetchThread
        // and postReply on feedback_not_found.
        val local = feedbackDao.byServerId(serverId) ?: return
        feedbackDao.deleteById(local.id)
        logRepository.info("Feedback: lokal entfernt (Server-404)", "localId=${local.id} serverId=$serverId")
    }

    /**
     * A corrupt foodsJson yields an empty list and a warning instead of throwing, so callers need
     * no error handling.
     */
    fun decodeFoods(entity: FeedbackEntity): List<FeedbackFood> =
        runCatching { JSON.decodeFromString(FoodListSer, entity.foodsJson) }
            .onFailure { logRepository.warn("Feedback: foods decode", it.message ?: "?") }
            .getOrDefault(emptyList())

    /**
     * Delegates entirely to the DAO; nothing is sent to the server.
     */
    suspend fun acknowledge(localId: Long) {
        feedbackDao.acknowledge(localId)
    }

    /**
     * Removes only the local row and sends no request, so later polls no longer include its server
     * id.
     */
    suspend fun delete(localId: Long) {
        feedbackDao.deleteById(localId)
    }

    /**
     * Input to sendFeedback. aiCarbs and userCarbs are sent unchanged but truncated to whole
     * numbers when stored locally. includeLog attaches the log snapshot. updateOf is the server id
     * of an earlier submission to replace; null makes a new submission.
     */
    data class FeedbackDraft(
        val mealTimeMs: Long,
        val aiCarbs: Double,
        val userCarbs: Double?,
        val foods: List<FeedbackFood>,
        val note: String,
        val photoBase64: String?,
        val photoIds: List<String>? = null,
        val includeLog: Boolean,
        val updateOf: Long? = null,
    )

    /**
     * serverId is the send time in milliseconds when the server returned no id and no updateOf was
     * set. localId is the id of the row that was written or updated.
     */
    data class SendResult(
        val serverId: Long,
        val localId: Long,
        /** true, wenn update_of gesetzt war, der Server aber keinen bestehenden Feedback zu
         *  dieser ID fand und ihn stattdessen neu angelegt hat. */
        val wasInsertFallback: Boolean = false,
    )
}
