package de.be10.carbcam.data.repository

import android.util.Log
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.api.MealJournalPostBody
import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.api.TreatmentPut
import de.be10.carbcam.data.db.BgSeriesEntity
import de.be10.carbcam.data.db.CorrSeriesEntity
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.NsTombstoneDao
import de.be10.carbcam.data.db.NsTombstoneEntity
import de.be10.carbcam.data.db.SeriesCacheDao
import de.be10.carbcam.data.db.SeriesCoverageEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsProfile
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.extractNsProfileFromTreatments
import de.be10.carbcam.shared.api.toSharedNsProfile
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedGlycemicInsights
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.SharedSeriesCache
import de.be10.carbcam.shared.util.SharedSettingsLogic
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.InstallId
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Repository for Nightscout treatments, backed by the local meal and tombstone
 * tables. Operations no-op when [SettingsStore] reports the NS feature as
 * disabled or unconfigured.
 */
class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    val mealDao: MealDao,
    private val tombstoneDao: NsTombstoneDao,
    private val seriesCacheDao: SeriesCacheDao? = null,
    private val logRepository: LogRepository = LogRepository(),
    // Proxy-API fuer den Meal-Journal-Pull. null = aus.
    private val proxyApi: CarbCamProxyApi? = null,
) {
    companion object {
        /**
         * Convert a Unix timestamp (ms) to NS's ISO 8601 UTC format.
         * Delegates to the shared `formatNsIsoFromMs`.
         */
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        /**
         * Parse a Nightscout-style ISO 8601 string back to Unix ms.
         * Returns `null` when [iso] cannot be parsed.
         * Forwards to the shared `parseNsIsoToMs`.
         */
        fun parseIsoMs(iso: String?): Long? = parseNsIsoToMs(iso)
    }

    private data class Credentials(
        val baseUrl: String,
        val sha1: String,
        val apiVersion: String = "v1",
        val accessToken: String = "",
        val authToken: String? = null,
    ) {
        val isV3: Boolean
            get() = SharedNsApi.isV3(apiVersion)
    }

    // Pro-Sitzung gecachte API-Secret-Variante einer v1-Instanz: "token" = per
    // NS-Token, "secret" = per SHA-1-Header. Eine abgelehnte Auth (401/403)
    // wird damit genau EINMAL je (URL, Secret) ermittelt statt bei jedem Abruf neu.
    private val v1AuthModeCache = mutableMapOf<String, String>()
    private val v1AuthLock = Any()

    // Zugriff auf die v3-API.
    private val v3 = NightscoutV3Gateway(api, logRepository)
    /** Meal-Journal-Cursor pro Instanz-URL. In-Memory: ohne Eintrag erster Pull mit 24h-Lookback. */
    private val lastJournalTsByUrl: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    private val journalLock = Any()

    /** Instanz-URL, unter der Mahlzeiten lokal liegen, wenn Nightscout aus ist. */
    val LOCAL_NS_URL: String = SharedLocalMealId.LOCAL_NS_URL

    // Zwischenspeicher je Schluessel, jeweils mit dem Zeitpunkt des Abrufs.
    @Volatile
    private var bgPeriodCache: Map<Int, Pair<List<Double>, Long>> = emptyMap()
    private val bgPeriodCacheTtlMs = 300_000L
    @Volatile
    private var bgTimedCache: Map<Int, Pair<List<SharedGlycemicInsights.TimedBg>, Long>> = emptyMap()
    @Volatile
    private var corrTimesCache: Map<Int, Pair<List<Long>, Long>> = emptyMap()

    // Haengt den v1-Token als ?token= an die URL an, falls einer gesetzt ist.
    private fun v1u(c: Credentials, url: String): String {
        val t = c.authToken
        if (t.isNullOrEmpty()) return url
        return url + (if (url.contains("?")) "&" else "?") + "token=" + t
    }

    // Manche Instanzen verlangen ?token=, manche nur den Header –
    // einmal je (api, apiSecret) pruefen; das gewinnende Schema wird gemerkt.
    // NS "token" als ?token=; Legacy-Passwoerter als SHA-1-Header.
    private suspend fun resolveV1Token(api: String, secret: String): String? {
        val key = "$api|$secret"
        synchronized(v1AuthLock) { v1AuthModeCache[key] }?.let { mode ->
            return if (mode == "token") secret else null
        }
        val tokenResult = runCatching {
            this.api.getStatus("$api/api/v1/status.json?token=$secret", "")
        }
        if (tokenResult.isSuccess) {
            synchronized(v1AuthLock) { v1AuthModeCache[key] = "token" }
            return secret
        }
        val code = (tokenResult.exceptionOrNull() as? HttpException)?.code()
        // Andere Fehler als 401/403: Token weiter nutzen, nichts cachen.
        if (code != 401 && code != 403) return secret
        // Token wurde abgelehnt -> Secret-Header nutzen + cachen, kein Token-Anhang.
        synchronized(v1AuthLock) { v1AuthModeCache[key] = "secret" }
        logRepository.info("", "Token abgelehnt ($code) -> Fallback auf api-Passwort")
        return null
    }

    private suspend fun credentials(): Credentials {
        val s = settingsStore.data.first()
        require(s.isNsConfigured()) { "NS nicht konfiguriert (URL, API-Secret oder Token fehlt)" }
        // Version MUSS kanonisch sein ("v3", nicht das rohe "api/v3" aus alten
        // Installationen).
        val apiVersion = SharedNsApi.normalizeVersion(s.nsApiVersion)
        val effUrl = s.effectiveUrl.trim().trimEnd('/')
        // v3: kein Prueftoken.
        // v1: sieht das Secret wie ein NS-Token aus, wird es per Status-Abruf geprueft.
        // Passt es nicht (oder ist KEIN NS-Token) -> SHA-1-Header; sonst ?token=.
        val v1Token = if (SharedNsApi.isV3(apiVersion) || !SharedNsApi.looksLikeNsToken(s.apiSecret)) {
            null
        } else {
            resolveV1Token(effUrl, s.apiSecret.trim())
        }
        return Credentials(
            effUrl,
            // secret = SHA-1-Hash fuer den api-secret-Header.
            if (!SharedNsApi.isV3(apiVersion) && v1Token == null) SharedCrypto.sha1(s.apiSecret) else "",
            apiVersion,
            s.nsAccessToken,
            v1Token,
        )
    }

    suspend fun testConnection(
        url: String,
        apiSecret: String,
        apiVersion: String = "",
        accessToken: String = "",
    ): Result<Unit> = runCatching {
        val effUrl = url.trimEnd('/')
        if (SharedNsApi.isV3(apiVersion)) {
            // v3: Zugang ueber den Gateway pruefen.
            v3.verify(effUrl, accessToken)
        } else {
            // v1: bei NS-Token erst ?token= probieren, bei Fehler den SHA-1-Header.
            when {
                SharedNsApi.looksLikeNsToken(apiSecret) -> {
                    val tok = apiSecret.trim()
                    val withToken = runCatching { api.getStatus("$effUrl/api/v1/status.json?token=$tok", "") }
                    if (withToken.isFailure) api.getStatus("$effUrl/api/v1/status.json", SharedCrypto.sha1(apiSecret))
                }
                else -> api.getStatus("$effUrl/api/v1/status.json", SharedCrypto.sha1(apiSecret))
            }; Unit
        }
    }

    // ==========================================================
    // Status + Profil
    // ==========================================================

    /** Liest die Units aus /api/v1/status.json (Modern-Format settings.units, oder Top-Level units). */
    suspend fun fetchUnits(): String {
        val c = credentials()
        // A failure on the v3 branch yields the normalized empty string, while on the v1 branch
        // the exception from getStatus propagates to the caller.
        return if (c.isV3) {
            // v3: Units aus dem neuesten Profil (erster Store mit units).
            val raw =
                runCatching { v3.profileLatest(c.baseUrl, c.accessToken) }
                    .getOrNull()
                    ?.store
                    ?.values
                    ?.firstNotNullOfOrNull { it.units }
                    .orEmpty()
            SharedSettingsLogic.normalizeNsUnits(raw)
        } else {
            val status =
                api.getStatus(
                    url = v1u(c, c.baseUrl + "/api/v1/status.json"),
                    apiSecretSha1 = c.sha1,
                )
            // settings.units takes precedence over top-level units; if both are absent, the empty
            // string is normalized.
            val raw = status.settings?.units ?: status.units ?: ""
            SharedSettingsLogic.normalizeNsUnits(raw)
        }
    }

    /** Lädt das neueste Profil; bei Fehlern wird gewarnt und null geliefert. */
    suspend fun fetchProfile(): SharedNsProfile? {
        val s = settingsStore.data.first()
        // Unconfigured settings return null without a request and without a warning.
        if (!s.isConfigured()) return null
        return runCatching {
            // This sits inside runCatching so that credential failures are also logged and turned
            // into null.
            val c = credentials()
            val profile: NsProfile? =
                if (c.isV3) {
                    v3.profileLatest(c.baseUrl, c.accessToken)
                } else {
                    val url = v1u(c, c.baseUrl + "/api/v1/profile.json")
                    // The last list entry is used; an empty list gives null without a warning.
                    api.getProfile(url = url, apiSecretSha1 = c.sha1).lastOrNull()
                }
            profile?.toSharedNsProfile()
        }.getOrElse { t ->
            logRepository.warn("NS: fetchProfile fail", t.message ?: "?")
            null
        }
    }

    data class SaveResult(
        val ok: Boolean,
        val httpCode: Int = 0,
        val responseText: String = "",
        val eventId: String? = null,
        val queuedOffline: Boolean = false,
        val rejectedRemote: Boolean = false,
        val duplicateRemote: Boolean = false
    )

    sealed class NsDeleteResult {
        data object Removed : NsDeleteResult()

        data class HttpError(val code: Int, val detail: String = "") : NsDeleteResult()

        data class Network(val detail: String = "") : NsDeleteResult()
    }

    val hasProxyApi: Boolean get() = proxyApi != null

    suspend fun loadMeals(limit: Int): List<CarbCamMeal> {
        val settings = settingsStore.data.first()
        // With Nightscout off or not configured, meals come only from the local instance URL.
        if (!settings.useNightscout || !settings.isNsConfigured()) {
            return mealDao.recentActive(LOCAL_NS_URL, limit).map { CarbCamNoteParser.parse(it) }
        }

        val c = credentials()
        val all = mutableListOf<NsTreatment>()
        val pageSize = 500
        val maxPages = 100
        var lastCreatedIso: String? = null
        var pages = 0
        var totalFetched = 0
        // Stop-Heuristik: nach mehreren Seiten ohne neuen CarbCam-Match aufhoeren
        var consecutiveEmpty = 0

        try {
            while (pages < maxPages) {
                // V3 ueber das Gateway, sonst V1-treatments.json mit created_at-Cursor
                val list = if (c.isV3) {
                    v3.notesPage(
                        baseUrl = c.baseUrl,
                        token = c.accessToken,
                        beforeIso = lastCreatedIso,
                        pageSize = pageSize,
                    )
                } else {
                    val urlParts = StringBuilder("${c.baseUrl}/api/v1/treatments.json")
                    urlParts.append("?find[eventType]=Note")
                    if (lastCreatedIso != null) {
                        urlParts.append("&find[created_at][\$lt]=").append(lastCreatedIso)
                    }
                    urlParts.append("&count=").append(pageSize)
                    val url = urlParts.toString()
                    api.getTreatments(v1u(c, url), apiSecretSha1 = c.sha1)
                }

                if (list.isEmpty()) break
                totalFetched += list.size

                val matched = list.filter { t ->
                    SharedNsConstants.isCarbCamTreatmentOrNotes(t.enteredBy, t.notes)
                }
                all += matched
                pages++

                // 3 leere Seiten in Folge (≈ 1500 Events ohne Match) → kein weiterer Match erwartet.
                consecutiveEmpty = if (matched.isEmpty()) consecutiveEmpty + 1 else 0
                // The early stop needs at least one match so far. Without any match, paging runs
                // to maxPages, which is up to 100 × 500 = 50,000 events.
                if (all.isNotEmpty() && consecutiveEmpty >= 3) {
                    // Ab 3 leeren Seiten hintereinander abbrechen.
                    // (Wenn vorher mindestens ein Match da war — sonst machen wir weiter
                    // bis maxPages, um sicherzustellen dass es wirklich keine Notes gibt.)
                    break
                }

                // The next cursor is the oldest created_at on this page. Unparseable timestamps
                // rank as Long.MAX_VALUE, so any parseable value wins over them.
                val nextCursor = list.mapNotNull { it.created_at }.minByOrNull { parseIsoMs(it) ?: Long.MAX_VALUE }
                val previousCursor = lastCreatedIso
                lastCreatedIso = nextCursor ?: break
                // If the cursor did not move, the next request would return the same page, so
                // paging ends here instead of looping until maxPages.
                if (lastCreatedIso == previousCursor) break

                // Limit erreicht und Cursor aelter als ein Jahr? Dann raus.
                if (all.size >= limit) {
                    val stillRecent = parseIsoMs(lastCreatedIso) ?: 0L
                    // 365 days is 31,536,000,000 ms. Once the limit is met, paging stops only when
                    // the cursor is older than that, and an unparseable cursor counts as 0, which
                    // stops it.
                    if (stillRecent < System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000) break
                }
            }
        } catch (e: Exception) {
            logRepository.warn("NS: loadMeals fail", e.message ?: "")
        }

        logRepository.info("NS loadMeals: client-filter", "pages=$pages total=$totalFetched matched=${all.size} limit=$limit")

        // Tombstone-Filter: NS-IDs, die wir lokal gelöscht haben, NICHT mehr mergen/upserten.
        val tombstonedIds: Set<String> = runCatching {
            tombstoneDao.nsIdsForUrl(c.baseUrl).toSet()
        }.getOrDefault(emptySet())

        // Dedupe: gleiches _id kann mehrfach auftauchen
        val seen = HashSet<String?>()
        val uniq = all.filter { t ->
            val key = t._id ?: t.created_at
            // add() returns false for a key already seen, so the first copy is kept. A treatment
            // with neither _id nor created_at has a null key, so only the first such one survives.
            seen.add(key)
        }.sortedByDescending { it.created_at ?: "" }
        // Tombstone-Filter VOR take(limit): sonst fressen Tombstones die Limit-Slots
        // weg und echte Notes aus Vor-Periode fallen unten raus.
        val afterTombstones = if (tombstonedIds.isEmpty()) uniq
                              else uniq.filter { (it._id ?: "") !in tombstonedIds }
        // Sorting by the ISO string gives newest first, assuming every created_at uses the same
        // format.
        val merged = afterTombstones.take(limit)
        if (tombstonedIds.isNotEmpty() && merged.size < uniq.size) {
            logRepository.info(
                "NS: tombstone-filter",
                "dropped=${uniq.size - merged.size} tombstones=${tombstonedIds.size}"
            )
        }

        val entities = merged.mapNotNull { t ->
            val id = t._id ?: return@mapNotNull null
            // A treatment without a parseable created_at cannot be stored and is skipped.
            val ts = parseIsoMs(t.created_at) ?: return@mapNotNull null
            MealEntity(
                nsId = id,
                nsUrl = c.baseUrl,
                createdAtMs = ts,
                rawNotes = t.notes ?: "",
                enteredBy = t.enteredBy,
                System.currentTimeMillis()
            )
        }
        // dirty-Eintraege beim Upsert NICHT ueberschreiben; gleiche Schutzregel fuer
        // lokal geloeschte Eintraege.
        val existing = mealDao.getByIds(entities.map { it.nsId }).associateBy { it.nsId }
        val toUpsert = entities.filter { e ->
            val cur = existing[e.nsId]
            // Rows marked dirty or deleted locally keep their local state. Remote data only
            // refreshes clean rows or adds new ones.
            cur == null || !(cur.dirty == true || cur.localDeletedAt != null)
        }
        if (toUpsert.isNotEmpty()) mealDao.upsertAll(toUpsert)

        // Meal-Journal-Pull: cross-device-Loeschungen ziehen. Der Cursor rueckt nicht vor,
        // solange Delete-Events zurueckgehalten werden.
        if (proxyApi != null) try {
            val since = synchronized(journalLock) {
                lastJournalTsByUrl[c.baseUrl]
            } ?: (System.currentTimeMillis() - 24L * 60 * 60 * 1000)
            val installId = InstallId.fromSettings(settingsStore.data.first())
            val resp = proxyApi.getMealJournal(
                "https://proxy.example/de/carbcam-meal-journal.html",
                "YOUR_PROXY_SECRET",
                c.baseUrl,
                since,
                installId = installId,
                appVersion = AppVersion.current
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null) {
                // Nur fremde Delete-Events.
                val others = body.events.filter {
                    // Events from this install were already applied locally when they were
                    // created.
                    it.action == "deleted" && it.install_id != installId
                }
                var allApplied = true
                if (others.isNotEmpty()) {
                    // Reconciliation: Delete-Events nur anwenden, wenn die ns_id im aktuellen
                    // Server-Ergebnis nicht mehr vorkommt.
                    val serverIds = merged.mapNotNull { it._id }.toSet()
                    // A delete from another device is trusted only if its ns_id is absent from
                    // this pull's merged list, which is itself capped at limit.
                    val confirmed = others.filter { it.ns_id !in serverIds }
                    if (confirmed.size != others.size) {
                        // Holding back even one event leaves the cursor where it was, so the whole
                        // window is fetched again on the next call.
                        allApplied = false // Cursor bleibt stehen
                        logRepository.info(
                            "NS: meal-journal",
                            "reconciliation: ${others.size - confirmed.size} " +
                                "delete-Events zurueckgehalten (Eintrag noch in NS)"
                        )
                    }
                    var applied = 0
                    confirmed.forEach { ev ->
                        // dirty- und lokal geloeschte Eintraege nicht anfassen.
                        val cur = mealDao.getById(ev.ns_id)
                        // A null row means it is already gone. Dirty or locally deleted rows keep
                        // their pending local change.
                        if (cur != null && cur.dirty != true && cur.localDeletedAt == null) {
                            mealDao.deleteById(ev.ns_id)
                            applied++
                        }
                    }
                    if (applied > 0) {
                        logRepository.info(
                            "NS: meal-journal",
                            "deterministic cross-device deletes applied=$applied " +
                                "(von ${others.size} fremden Events)"
                        )
                    }
                }
                // Cursor NUR vorruecken, wenn keine Delete-Events zurueckgehalten wurden.
                if (body.last_ts > 0 && allApplied) {
                    synchronized(journalLock) {
                        lastJournalTsByUrl[c.baseUrl] = body.last_ts
                    }
                }
            } else {
                logRepository.warn("NS: meal-journal", "GET fehlgeschlagen: http=${resp.code()}")
            }
        } catch (e: Throwable) {
            logRepository.warn("NS: meal-journal fail", e.message?.take(80) ?: "")
        }

        // The result always comes from the database, so locally changed rows take priority over
        // what the server returned.
        return mealDao.recentActive(c.baseUrl, limit).map { CarbCamNoteParser.parse(it) }
    }

    /** Liest gecachte Mahlzeiten aus Room – sofort, keine Verbindung nötig. */
    suspend fun loadCachedMeals(limit: Int = 50): List<CarbCamMeal> {
        val s = settingsStore.data.first()
        // Meals are stored per server URL; with Nightscout off or unconfigured the local key is
        // read.
        val url = if (s.useNightscout && s.isNsConfigured()) {
            credentials().baseUrl
        } else LOCAL_NS_URL
        return mealDao.recentActive(url, limit).map { CarbCamNoteParser.parse(it) }
    }

    /**
     * Reactive stream of the cached meals table. Auto-updates whenever Room is written,
     * so the UI sees newly scanned meals immediately.
     */
    fun observeMeals(limit: Int = 2000): kotlinx.coroutines.flow.Flow<List<CarbCamMeal>> {
        return settingsStore.data
            .map { s ->
                if (s.useNightscout && s.isNsConfigured()) {
                    // Trimmed and stripped of trailing slashes, so URLs differing only in
                    // whitespace or a final slash give the same key and distinctUntilChanged does
                    // not restart the query.
                    s.effectiveUrl.trim().trimEnd('/')
                } else LOCAL_NS_URL
            }
            .distinctUntilChanged()
            .flatMapLatest { url ->
                mealDao.observeRecentActive(url, limit).map { entities ->
                    entities.map { CarbCamNoteParser.parse(it) }
                }
            }
    }

    /**
     * Lädt die BZ-Werte (> 0) der letzten [days] Tage, gecacht pro Tageszahl.
     */
    suspend fun loadPeriodBgValues(days: Int): List<Double> {
        bgPeriodCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val timed = cachedBgTimed(days)
        // Only positive readings are kept here; loadPeriodBgTimed returns the unfiltered list.
        val values = timed.map { it.mgDl.toDouble() }.filter { it > 0.0 }
        bgPeriodCache = bgPeriodCache + (days to (values to System.currentTimeMillis()))
        return values
    }

    /** Drops the period caches so the next call reloads them. */
    fun invalidatePeriodBg() {
        // All three caches are cleared together.
        bgPeriodCache = emptyMap()
        bgTimedCache = emptyMap()
        corrTimesCache = emptyMap()
    }

    /** Wie [loadPeriodBgValues] aber mit Messzeitpunkt. */
    suspend fun loadPeriodBgTimed(days: Int): List<SharedGlycemicInsights.TimedBg> {
        bgTimedCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val timed = cachedBgTimed(days)
        bgTimedCache = bgTimedCache + (days to (timed to System.currentTimeMillis()))
        return timed
    }

    /**
     * Zeitpunkte der Korrekturen der letzten [days] Tage, gecacht wie [loadPeriodBgTimed].
     */
    suspend fun loadPeriodCorrectionTimes(days: Int): List<Long> {
        corrTimesCache[days]?.let { (cached, ts) ->
            if (System.currentTimeMillis() - ts < bgPeriodCacheTtlMs) return cached
        }
        val times = cachedCorrTimes(days)
        corrTimesCache = corrTimesCache + (days to (times to System.currentTimeMillis()))
        return times
    }

    /**
     * One sample per minute plus 512 spare, capped at 200 000. Example: a 24 h range is 86 400 000
     * ms, giving 1440 + 512 = 1952.
     */
    private fun rangeCount(r: SharedSeriesCache.Range): Int =
        // 1 pro Minute für die Spanne + 512 Puffer, gedeckelt auf 200 000.
        (((r.toMs - r.fromMs) / 60_000L).toInt() + 512).coerceAtMost(200_000)

    // Reads the BG series for the last [days] days from the local cache,
    // fetching missing ranges from Nightscout and storing them first.
    private suspend fun cachedBgTimed(days: Int): List<SharedGlycemicInsights.TimedBg> {
        val s = settingsStore.data.first()
        if (!s.useNightscout || !s.isNsConfigured()) return emptyList()
        val now = System.currentTimeMillis()
        // The Long literal keeps this from overflowing Int; 30 days is 2_592_000_000 ms.
        val windowStart = now - days * 86_400_000L
        val dao = seriesCacheDao
        // Kein DAO: direkter Bereichsabruf.
        if (dao == null) {
            val entries = runCatching {
                // Limit is one reading per minute plus 512 extra, e.g. 7 days gives 10592.
                bgEntriesInRange(windowStart, now, days * 1440 + 512)
            }.getOrDefault(emptyList())
            return entries.filter { it.sgv > 0.0 }
                .map { SharedGlycemicInsights.TimedBg(it.date, it.sgv.toInt()) }
        }

        val baseUrl = credentials().baseUrl
        // Coverage is kept per base URL, so another server's rows are never reused.
        val coverage = dao.coverage(baseUrl, "bg")
        val plan = SharedSeriesCache.plan(now, windowStart, coverage?.coveredFromMs, coverage?.coveredToMs)
        var newFrom = plan.newCoveredFrom
        var newTo = plan.newCoveredTo

        plan.backfill?.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure {
                    // When backfill fails, the coverage start falls back to the old start, or to
                    // the tail start if there was none, so the range is fetched again next time.
                    newFrom = coverage?.coveredFromMs ?: plan.tail.fromMs
                    logRepository.warn("NS: bg-cache backfill fail", it.message?.take(100) ?: "")
                }
        }
        plan.forwardGap?.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure {
                    // Same rule for a failed forward-gap fetch: the coverage end does not move
                    // past data that was never stored.
                    newTo = coverage?.coveredToMs ?: plan.tail.fromMs
                    logRepository.warn("NS: bg-cache gap fail", it.message?.take(100) ?: "")
                }
        }
        // Tail immer neu schreiben (erst löschen, dann upsert) — nie fatal.
        plan.tail.let { r ->
            runCatching {
                val list = bgEntriesInRange(r.fromMs, r.toMs, rangeCount(r))
                // Deleting only after the fetch succeeds keeps the old tail rows when the fetch
                // fails. Deleting from the tail start also drops readings no longer returned.
                dao.deleteBgFrom(baseUrl, r.fromMs)
                dao.upsertBg(list.map { BgSeriesEntity(baseUrl, it.date, it.sgv) })
            }
                .onFailure { logRepository.warn("NS: bg-cache tail fail", it.message?.take(100) ?: "") }
        }
        dao.setCoverage(SeriesCoverageEntity(baseUrl, "bg", newFrom, newTo))
        dao.pruneBg(baseUrl, plan.pruneBeforeMs)

        return dao.bgInRange(baseUrl, plan.readFrom, plan.readTo)
            .map { SharedGlycemicInsights.TimedBg(it.dateMs, it.sgv.toInt()) }
    }

    // ---- Korrektur-Zeiten-Cache ----
    // Füllt fehlende Bereiche aus Nightscout nach, lädt den Tail neu, prunt alte Rows
    // und liefert die gecachten Zeiten. Ohne DAO wird direkt aus Nightscout gelesen.
    private suspend fun cachedCorrTimes(days: Int): List<Long> {
        val dao = seriesCacheDao
        val s = settingsStore.data.first()
        if (!s.useNightscout || !s.isNsConfigured()) return emptyList()
        val now = System.currentTimeMillis()
        // The Long literal keeps the product from overflowing Int, e.g. 7 days gives 604,800,000
        // ms.
        val windowStart = now - days * 86_400_000L
        if (dao == null) {
            // Without a DAO, fetch errors yield an empty list and at most 5000 treatments are
            // read.
            return corrTimesOf(
                runCatching { treatmentsInRange(windowStart, now, 5000) }.getOrDefault(emptyList())
            )
        }
        val url = credentials().baseUrl
        val cov = dao.coverage(url, "corr")
        val plan = SharedSeriesCache.plan(now, windowStart, cov?.coveredFromMs, cov?.coveredToMs)

        var advFrom = plan.newCoveredFrom
        var advTo = plan.newCoveredTo
        plan.backfill?.let { r ->
            // Bei Fehlern bleibt die alte Abdeckung erhalten.
            try {
                val f = rangeCount(r)
                val list = treatmentsInRange(r.fromMs, r.toMs, f)
                dao.upsertCorr(corrTimesOf(list).map { CorrSeriesEntity(url, it) })
            } catch (t: Throwable) {
                // Keep the old lower bound so coverage never claims a range that was not fetched;
                // with no prior coverage, fall back to the tail start.
                advFrom = cov?.coveredFromMs ?: plan.tail.fromMs
                logRepository.warn("NS: corr-cache backfill fail", t.message?.take(100).orEmpty())
            }
        }
        plan.forwardGap?.let { r ->
            try {
                val f = rangeCount(r)
                val list = treatmentsInRange(r.fromMs, r.toMs, f)
                dao.upsertCorr(corrTimesOf(list).map { CorrSeriesEntity(url, it) })
            } catch (t: Throwable) {
                // Same for the upper bound: coverage does not advance past a gap that failed to
                // load.
                advTo = cov?.coveredToMs ?: plan.tail.fromMs
                logRepository.warn("NS: corr-cache gap fail", t.message?.take(100).orEmpty())
            }
        }
        try {
            val f = rangeCount(plan.tail)
            val list = corrTimesOf(treatmentsInRange(plan.tail.fromMs, plan.tail.toMs, f))
            // Delete runs only after the fetch succeeded, so tail corrections removed in
            // Nightscout disappear, while a failed fetch keeps the old rows.
            dao.deleteCorrFrom(url, plan.tail.fromMs) // wegfallende Korrekturen entfernen
            dao.upsertCorr(list.map { CorrSeriesEntity(url, it) })
        } catch (t: Throwable) {
            logRepository.warn("NS: corr-cache tail fail", t.message?.take(100).orEmpty())
        }
        dao.setCoverage(SeriesCoverageEntity(url, "corr", advFrom, advTo))

        dao.pruneCorr(url, plan.pruneBeforeMs)
        return dao.corrInRange(url, plan.readFrom, plan.readTo)
    }

    /**
     * Zeiten von Correction-Bolus-Behandlungen. Filter:
     * `eventType.contains("correction", true)` plus `insulin > 0` plus
     * `carbs null oder 0`. Quelle der Zeit: `date` (Epoch-Ms, wenn > 0)
     * bevorzugt, sonst ISO-`created_at`.
     */
    private fun corrTimesOf(list: List<NsTreatment>): List<Long> = list
        .filter { t ->
            val ev = t.eventType ?: return@filter false
            if (!ev.contains("correction", ignoreCase = true)) return@filter false
            // Missing insulin counts as 0 and excludes the treatment. Missing carbs also count as
            // 0 and keep it.
            val ins = t.insulin ?: 0.0
            if (ins <= 0.0) return@filter false
            val carbs = t.carbs ?: 0.0
            carbs <= 0.0
        }
        .mapNotNull { t -> t.date?.takeIf { it > 0 } ?: parseIsoMs(t.created_at) }

    /**
     * CGM-Messpunkte um den Mahlzeit-Zeitpunkt (standardmaessig 30 min
     * davor bis 210 min danach).
     */
    suspend fun fetchBgAround(
        mealMs: Long,
        minutesBefore: Int = 30,
        minutesAfter: Int = 210,
        count: Int = 10000,
    ): List<NsEntry> {
        // The Long literal keeps the product in Long. The defaults give mealMs − 1_800_000 to
        // mealMs + 12_600_000.
        val fromMs = mealMs - minutesBefore * 60_000L
        val toMs = mealMs + minutesAfter * 60_000L
        return bgEntriesInRange(fromMs, toMs, count, logTag = "fetchBgAround", center = mealMs)
    }

    /**
     * SGV-Eintraege im Bereich `[fromMs, toMs)`, je nach Zugangsdaten ueber v3
     * oder v1. Entfernt Punkte ohne gueltigen SGV-Wert und Nicht-SGV-Typen und
     * behaelt pro Minute nur den ersten Eintrag.
     */
    private suspend fun bgEntriesInRange(
        fromMs: Long,
        toMs: Long,
        count: Int,
        logTag: String = "bgRange",
        center: Long = 0L,
    ): List<NsEntry> {
        val c = credentials()
        // Failures are logged and then rethrown, unlike fetchTreatmentsAround, which swallows
        // them.
        val raw = runCatching {
            if (c.isV3) {
                v3.entries(
                    baseUrl = c.baseUrl,
                    token = c.accessToken,
                    fromMs = fromMs,
                    upper = toMs,
                    count = count,
                )
            } else {
                // The escaped \$ keeps $gte and $lt literal in the query. The upper bound is
                // exclusive, matching [fromMs, toMs).
                val url = "${c.baseUrl}/api/v1/entries.json" +
                    "?find[date][\$gte]=$fromMs&find[date][\$lt]=$toMs&count=$count"
                api.getEntries(v1u(c, url), c.sha1)
            }
        }.onFailure { e ->
            logRepository.warn("NS: $logTag FAIL", "${if (c.isV3) "v3" else "v1"} entries err=${e.message?.take(120)}")
        }.getOrThrow()
        // Drops entries with non-positive SGV and typed entries other than "sgv"; untyped entries
        // stay. It then keeps the first entry per epoch minute in the order received. For example,
        // dates 120_000 and 179_999 both fall in minute 2, so the second is dropped.
        val cleaned = raw
            .filter { it.sgv > 0 }
            .filter { it.type == null || it.type == "sgv" }
            .distinctBy { it.date / 60_000L }
        // Logs only when filtering removed at least one entry.
        if (raw.size != cleaned.size) {
            Log.i(
                "CarbCam",
                "$logTag: dedup $center raw=${raw.size} → clean=${cleaned.size}",
            )
        }
        return cleaned
    }

    suspend fun fetchTreatmentsAround(
        mealMs: Long,
        minutesBefore: Int = 60,
        minutesAfter: Int = 360,
    ): List<NsTreatment> {
        // The defaults span one hour before to six hours after the meal.
        val fromMs = mealMs - minutesBefore * 60_000L
        val toMs = mealMs + minutesAfter * 60_000L
        // Any failure, including from credentials(), yields an empty list, so callers cannot tell
        // an error from no treatments.
        return runCatching { treatmentsInRange(fromMs, toMs, count = 2_000) }
            .onFailure { e ->
                logRepository.warn("NS: fetchTreatmentsAround FAIL", e.message?.take(120) ?: "")
            }
            .getOrDefault(emptyList())
    }

    private suspend fun treatmentsInRange(
        fromMs: Long,
        toMs: Long,
        count: Int,
    ): List<NsTreatment> {
        val c = credentials()
        return if (c.isV3) {
            v3.treatmentsRange(c.baseUrl, c.accessToken, fromMs, toMs, count)
        } else {
            // v1 filters treatments by ISO created_at strings, not by epoch ms.
            val fromIso = isoFormat(fromMs)
            val toIso = isoFormat(toMs)
            val url = "${c.baseUrl}/api/v1/treatments.json" +
                "?find[created_at][\$gte]=$fromIso&find[created_at][\$lt]=$toIso" +
                "&count=$count"
            api.getTreatments(v1u(c, url), c.sha1)
        }
    }

    suspend fun fetchHistoricalProfile(mealMs: Long): SharedNsProfile? {
        val settings = settingsStore.data.first()
        // Returns null without trying the fallback when Nightscout is not configured.
        if (!settings.isConfigured()) return null
        val c = credentials()
        val switches = if (!c.isV3) {
            // Latest profile switch within the 180 days before the meal.
            val fromIso = isoFormat(mealMs - TimeUnit.DAYS.toMillis(180))
            val toIso = isoFormat(mealMs)
            val url = "${c.baseUrl}/api/v1/treatments.json?find[eventType]=Profile Switch" +
                "&find[created_at][\$gte]=$fromIso&find[created_at][\$lte]=$toIso&count=1"
            runCatching { api.getTreatments(v1u(c, url), c.sha1) }
                .onFailure { e -> logRepository.warn("NS: fetchHistoricalProfile FAIL", "v1 err=${e.message?.take(120)}") }
                .getOrElse { emptyList() }
        } else {
            runCatching { v3.profileSwitchBefore(c.baseUrl, c.accessToken, mealMs) }
                .onFailure { e -> logRepository.warn("NS: fetchHistoricalProfile FAIL", "v3 err=${e.message?.take(120)}") }
                .getOrElse { emptyList() }
        }
        val intermediate: SharedNsProfile? = extractNsProfileFromTreatments(switches, mealMs)
        // Request failures were turned into an empty list above, so an unreachable switch lookup
        // also ends up at the current-profile fallback below.
        if (intermediate != null) return intermediate
        return fetchProfile()
    }

    suspend fun syncCarbCorrection(createdAtMs: Long, rawNotes: String) {
        val settings = settingsStore.data.first()
        // Both the save-carbs switch and Nightscout use and configuration must hold; otherwise
        // nothing is synced.
        if (!settings.saveCarbsToNightscout) return
        if (!settings.useNightscout || !settings.isNsConfigured()) return
        // A note without a carb-correction amount returns here, before anything is deleted or
        // posted.
        val carbs = SharedNsConstants.carbsForCarbCorrection(rawNotes) ?: return
        val c = credentials()
        val iso = isoFormat(createdAtMs)
        val eid = SharedNsConstants.entryIdFromNote(rawNotes)
        // The existing correction for this time and entry id is deleted before the new one is
        // posted. If the post then fails, the server is left with no correction for this note.
        deleteCarbCorrection(c, createdAtMs, eid)
        val note = SharedNsConstants.carbCorrectionNote(rawNotes)
        logRepository.info("NS: CARB →", "$iso carbs=${carbs}g eid=${eid?.take(8) ?: "-"}")
        runCatching {
            if (c.isV3) {
                v3.postTreatment(c.baseUrl, c.accessToken, "Carb Correction",
                    createdAtMs, "de.be10.carbcam", note,
                    carbs.toDouble())
            } else {
                api.postTreatment(v1u(c, "${c.baseUrl}/api/v1/treatments"), c.sha1,
                    TreatmentPost("Carb Correction", iso,
                        "de.be10.carbcam", note,
                        carbs.toDouble()))
            }
        }.onSuccess { logRepository.info("NS: CARB ✓", "carbs=${carbs}g")
        }.onFailure { e -> logRepository.warn("NS: CARB FAIL", e.message?.take(120)) }
    }

    // This part of the NightscoutRepository class deletes carb correction entries from
    // Nightscout, both for a single entry and for a meal.
    private suspend fun deleteCarbCorrection(c: Credentials, createdAtMs: Long, eid: String?) {
        // Entries tagged with an entry id are searched over a wide window, untagged ones by time only
        val windowMs = if (eid != null) 48 * 3_600_000L else 2_000L
        val existing = if (c.isV3) {
            // A failed lookup counts as no entries, so nothing is deleted and nothing is logged.
            runCatching {
                v3.carbCorrections(
                    c.baseUrl,
                    c.accessToken,
                    createdAtMs - windowMs,
                    createdAtMs + windowMs,
                    "Carb Correction",
                    100,
                )
            }.getOrDefault(emptyList())
        } else {
            val url = "${c.baseUrl}/api/v1/treatments.json" +
                "?find[eventType]=Carb Correction" +
                "&find[created_at][\$gte]=${isoFormat(createdAtMs - windowMs)}" +
                "&find[created_at][\$lte]=${isoFormat(createdAtMs + windowMs)}" +
                "&count=100"
            runCatching {
                api.getTreatments(v1u(c, url), c.sha1)
            }.getOrDefault(emptyList())
        }
        val tag = "eid:$eid"
        for (t in existing) {
            // Only treatments whose enteredBy marks them as CarbCam's are deleted, so other carb
            // corrections in the same window are left alone.
            if (!SharedNsConstants.isCarbCamTreatment(t.enteredBy)) continue
            val match = if (eid != null) {
                t.notes?.contains(tag) == true
            } else {
                val tms = parseIsoMs(t.created_at)
                tms != null && abs(tms - createdAtMs) <= 2_000L
            }
            if (!match) continue
            val id = t._id ?: continue
            // A failed delete is logged and the loop goes on with the next match. Only the first 8
            // characters of the id are logged.
            runCatching {
                if (!c.isV3) {
                    api.deleteTreatment(v1u(c, "${c.baseUrl}/api/v1/treatments/$id"), c.sha1)
                } else {
                    v3.deleteTreatment(c.baseUrl, c.accessToken, id)
                }
            }.onFailure {
                logRepository.warn("NS: CARB DEL FAIL", "id=${id.take(8)} ${it.message}")
            }
        }
    }

    suspend fun deleteCarbCorrectionForMeal(createdAtMs: Long, entryId: String?) {
        val settings = settingsStore.data.first()
        // Returns without deleting when Nightscout is disabled or not configured.
        if (!settings.useNightscout || !settings.isNsConfigured()) return
        val c = credentials()
        deleteCarbCorrection(c, createdAtMs, entryId)
    }

    // Writes notes to Nightscout over v1 or v3 and mirrors each one into the local meal table.
    /**
     * Schreibt eine reine Notiz in Nightscout (kein Carb-Eintrag). Im lokalen
     * Fallback wird die Notiz nur lokal gespeichert und null zurückgegeben.
     * Returns das gespeicherte Treatment oder null.
     */
    suspend fun uploadNoteTreatment(
        createdAtMs: Long,
        notes: String,
    ): NsTreatment? {
        // Settings are read once, so a change during the upload does not affect this call.
        val settings = settingsStore.data.first()
        // With Nightscout off or unconfigured, the note is stored only locally under the "local"
        // site sentinel, and null is returned.
        if (!settings.useNightscout || !settings.isNsConfigured()) {
            val fakeId = SharedLocalMealId.newLocalId()
            mealDao.upsertAll(listOf(
                MealEntity(
                    nsId = fakeId,
                    nsUrl = LOCAL_NS_URL,
                    createdAtMs = createdAtMs,
                    rawNotes = notes,
                    enteredBy = "de.be10.carbcam",
                    cachedAtMs = System.currentTimeMillis(),
                )
            ))
            return null
        }
        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments"
        val iso = isoFormat(createdAtMs)
        logRepository.info("NS: ADD →", "$iso notes=${notes.take(120)}")
        val posted = try {
            if (c.isV3) {
                val id = v3.postTreatment(
                    baseUrl = c.baseUrl,
                    token = c.accessToken,
                    eventType = "Note",
                    createdAtMs = createdAtMs,
                    enteredBy = "de.be10.carbcam",
                    notes = notes,
                )
                // The v3 gateway yields only an id, so the treatment returned here has just _id
                // and enteredBy. A null id counts like a response without _id.
                if (id != null) NsTreatment(_id = id, enteredBy = "de.be10.carbcam") else null
            } else {
                val token = v1u(c, url)
                api.postTreatment(
                    url = token,
                    apiSecretSha1 = c.sha1,
                    body = TreatmentPost(
                        eventType = "Note",
                        created_at = iso,
                        enteredBy = "de.be10.carbcam",
                        notes = notes,
                    ),
                ).firstOrNull()
            }
        } catch (e: Throwable) {
            logRepository.error("NS: ADD FAIL", "err=${e.message?.take(120)} notes=${notes.take(60)}")
            // A failed post is logged and rethrown. No local row is written and the carb
            // correction sync does not run.
            throw e
        }
        if (posted?._id != null) {
            logRepository.info("NS: ADD ✓", "nsId=${posted._id!!.take(8)}")
        } else {
            logRepository.warn("NS: ADD ?", "kein _id in Response")
        }
        // If the response has no _id, the row gets a pending id so the note is still kept locally.
        // The caller still gets posted as it was returned.
        val effectiveId = posted?._id ?: SharedLocalMealId.newPendingId()
        mealDao.upsertAll(listOf(
            MealEntity(
                nsId = effectiveId,
                nsUrl = c.baseUrl,
                createdAtMs = createdAtMs,
                rawNotes = notes,
                enteredBy = posted?.enteredBy ?: "de.be10.carbcam",
                cachedAtMs = System.currentTimeMillis(),
            )
        ))
        // Best-effort: Fehler beim Abgleich der Carb-Korrektur werden ignoriert.
        runCatching { syncCarbCorrection(createdAtMs, notes) }
        return posted
    }

    suspend fun migrateLocalMealsToNs(): MigrationResult {
        val settings = settingsStore.data.first()
        // Early exits report zero migrated and zero failed with a reason code.
        if (!settings.isConfigured()) return MigrationResult(0, 0, "not_configured")
        // At most 1000 local meals are read per call; the rest wait for a later run.
        val locals = mealDao.recent(LOCAL_NS_URL, 1000)
        if (locals.isEmpty()) return MigrationResult(0, 0, "no_local_meals")

        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments"
        var migrated = 0
        var failed = 0

        // Each meal is posted in its own try, so one failure is counted and logged without
        // stopping the rest.
        locals.forEach { local ->
            try {
                // A post whose response has no identifier throws, so that meal counts as failed
                // and stays local.
                val newNsId = if (c.isV3) {
                    v3.postTreatment(
                        c.baseUrl,
                        c.accessToken,
                        "Note",
                        local.createdAtMs,
                        "de.be10.carbcam",
                        local.rawNotes,
                    ) ?: error("NS v3 POST ok aber kein identifier im Response")
                } else {
                    val v1Id = api.postTreatment(
                        v1u(c, url),
                        c.sha1,
                        TreatmentPost(
                            eventType = "Note",
                            created_at = isoFormat(local.createdAtMs),
                            enteredBy = "de.be10.carbcam",
                            notes = local.rawNotes,
                        ),
                    ).firstOrNull()?._id ?: error("NS POST ok aber keine _id im Response")
                    v1Id
                }
                val migratedEntity = local.copy(
                    nsId = newNsId,
                    nsUrl = c.baseUrl,
                    cachedAtMs = System.currentTimeMillis(),
                )
                // The copy is stored under its new nsId before the old row is deleted, so a
                // failure in between leaves the meal stored locally for a later run instead of
                // losing it.
                mealDao.upsertAll(listOf(migratedEntity))
                mealDao.deleteById(local.nsId)
                migrated++
            } catch (t: Throwable) {
                failed++
                logRepository.warn("NS: Migration", "fail localId=${local.nsId}: ${t.message}")
            }
        }
        logRepository.info("NS: Migration done", "migrated=$migrated failed=$failed total=${locals.size}")
        return MigrationResult(migrated, failed)
    }

    /**
     * Posts a test note to NS and deletes it again. Returns false if the note could not be written.
     */
    suspend fun testWrite(): Boolean {
        val s = credentials()
        val ts = System.currentTimeMillis()
        val msg = "carbcam-connection-test (auto-delete)"
        // A missing id, such as an empty v1 response, counts as a failed write just like an
        // exception.
        val id = try {
            if (s.isV3) {
                v3.postTreatment(
                    baseUrl = s.baseUrl,
                    token = s.accessToken,
                    eventType = "Note",
                    createdAtMs = ts,
                    enteredBy = "de.be10.carbcam",
                    notes = msg
                )
            } else {
                val body = TreatmentPost(
                    eventType = "Note",
                    created_at = isoFormat(ts),
                    enteredBy = "de.be10.carbcam",
                    notes = msg
                )
                val created = api.postTreatment(v1u(s, "${s.baseUrl}/api/v1/treatments"), s.sha1, body)
                created.firstOrNull()?._id
            } ?: return false
        } catch (t: Throwable) {
            // The error text is cut to 120 characters to keep log entries short.
            logRepository.error("NS: testWrite FAIL", "${if (s.isV3) "v3" else "v1"} Schreibtest fehlgeschlagen (Schreibrecht?) err=${t.message?.take(120)}")
            return false
        }
        // Cleanup is best effort. The write already succeeded, so a failed delete still returns
        // true and can leave the test note on the server.
        runCatching {
            if (s.isV3) {
                v3.deleteTreatment(s.baseUrl, s.accessToken, id)
            } else {
                api.deleteTreatment(v1u(s, "${s.baseUrl}/api/v1/treatments/$id"), s.sha1)
            }
        }
        return true
    }

    /**
     * Updates the note in the local database and tries to mirror the change to NS. Returns the
     * NS id (always the same id is kept). Local-only ids and an unconfigured NS are skipped server-side.
     */
    suspend fun updateMealNote(nsId: String, createdAtMs: Long, newRawNotes: String): String {
        val s = settingsStore.data.first()
        // The local edit is saved first and its failure is ignored, so the server update is still
        // attempted.
        runCatching { mealDao.updateRawNotes(nsId, newRawNotes) }
        // Local-only ids have no server record, so only the local copy changes.
        if (!s.isConfigured() || SharedLocalMealId.isLocalId(nsId)) return nsId
        val creds = credentials()
        // Server errors are not caught here and reach the caller, after the local change is
        // already stored.
        if (creds.isV3) {
            v3.putTreatment(
                baseUrl = creds.baseUrl,
                token = creds.accessToken,
                identifier = nsId,
                eventType = "Note",
                createdAtMs = createdAtMs,
                enteredBy = "de.be10.carbcam",
                notes = newRawNotes
            )
        } else {
            val body = TreatmentPut(
                _id = nsId,
                eventType = "Note",
                created_at = isoFormat(createdAtMs),
                enteredBy = "de.be10.carbcam",
                notes = newRawNotes
            )
            api.putTreatment(v1u(creds, "${creds.baseUrl}/api/v1/treatments/"), creds.sha1, body)
        }
        return nsId
    }

    /**
     * Best-effort PUT der Treatment.notes an Nightscout im Hintergrund.
     *
     * Verhalten:
     *  - skipped silent wenn NS nicht konfiguriert (kein Spam im Log).
     *  - skipped wenn nsId eine lokale ID ist.
     *  - bei Erfolg: dirty=false in DB setzen.
     *  - bei Fehler: dirty bleibt unveraendert, Warnung ins Log, Rueckgabe false.
     */
    suspend fun pushNoteUpdateToNs(
        nsId: String,
        createdAtMs: Long,
        newRawNotes: String,
    ): Boolean {
        val s = settingsStore.data.first()
        // An unconfigured Nightscout counts as success, so callers see nothing to retry; the dirty
        // flag is left as it is.
        if (!s.isConfigured()) return true // bewusst skipped, kein Fehler
        // Local IDs never exist on the server, so no PUT is sent and true is returned without
        // touching the dirty flag.
        if (SharedLocalMealId.isLocalId(nsId)) return true // synthetisch / unbekannt
        val c = credentials()
        return try {
            // v3 takes the epoch milliseconds directly, while v1 needs an ISO string and the
            // hashed secret.
            if (c.isV3) {
                v3.putTreatment(
                    baseUrl = c.baseUrl,
                    token = c.accessToken,
                    identifier = nsId,
                    eventType = "Note",
                    createdAtMs = createdAtMs,
                    enteredBy = "de.be10.carbcam",
                    notes = newRawNotes,
                )
            } else {
                api.putTreatment(
                    url = v1u(c, "${c.baseUrl}/api/v1/treatments/"),
                    apiSecretSha1 = c.sha1,
                    body = TreatmentPut(
                        _id = nsId,
                        eventType = "Note",
                        created_at = isoFormat(createdAtMs),
                        enteredBy = "de.be10.carbcam",
                        notes = newRawNotes,
                    ),
                )
            }
            // The dirty flag is cleared only after the PUT returned without throwing; on failure
            // it stays set.
            mealDao.setDirty(nsId, false)
            // Only the first 8 characters of the ID are logged.
            logRepository.info("NS: PUT OK (bg)", "id=${nsId.take(8)}")
            true
        } catch (e: Throwable) {
            // Nie propagieren: loggen und false liefern.
            logRepository.warn(
                "NS: PUT FAIL (bg)",
                "id=${nsId.take(8)} err=${e.message}",
            )
            false
        }
    }

    /** Offline-first: saves the entry locally and logs where it went (URL + localId). */
    suspend fun saveLocalDirty(createdAtMs: Long, notes: String, entryId: String): String {
        val s = settingsStore.data.first()
        // Both the toggle and the server settings must be set, a different check than the
        // isConfigured() gate in pushNoteUpdateToNs.
        val isNs = s.useNightscout && s.isNsConfigured()
        // This URL is stored as the meal's nsUrl and scopes the diagnostic count below, so local
        // meals are grouped under LOCAL_NS_URL.
        val baseUrl = if (isNs) credentials().baseUrl else LOCAL_NS_URL
        // NS off → fresh local id per save; NS on → pending id derived from entryId.
        val localId = if (isNs) "pending-$entryId" else SharedLocalMealId.newLocalId()
        mealDao.upsertAll(
            listOf(
                MealEntity(
                    nsId = localId,
                    nsUrl = baseUrl,
                    createdAtMs = createdAtMs,
                    rawNotes = notes,
                    enteredBy = "de.be10.carbcam",
                    cachedAtMs = System.currentTimeMillis(),
                    dirty = if (isNs) true else null, // null in local mode
                )
            ),
        )
        // Diagnostics: how many active meals exist for this baseUrl now (-1 if the query fails).
        val count = runCatching { mealDao.recentActive(baseUrl, 5).size }.getOrDefault(-1)
        logRepository.info(
            "Save: Local-First gespeichert",
            "localId=$localId nsUrl=$baseUrl dirty=$isNs entryId=$entryId mealTime=$createdAtMs recentActive-count(top5 fuer baseUrl)=$count",
        )
        // The same entryId always yields the same pending ID when Nightscout is on.
        return localId
    }

    /**
     * The drain: sends what waits locally for the current Nightscout. Meals saved while it was
     * unreachable are posted, notes edited meanwhile are put, and soft-deleted meals are deleted.
     * Each row is tried on its own; what fails stays dirty for the next drain.
     */
    suspend fun drainPending() {
        val settings = settingsStore.data.first()
        if (!settings.useNightscout || !settings.isNsConfigured()) return
        val baseUrl = credentials().baseUrl
        val deleted = mealDao.pendingSoftDeletes(baseUrl).map { it.nsId }.toSet()
        deleted.forEach { runCatching { pushPendingSoftDelete(it) } }
        for (m in mealDao.pendingDirtyPosts(baseUrl)) {
            if (m.nsId in deleted) continue
            runCatching {
                if (SharedLocalMealId.isLocalId(m.nsId) || SharedLocalMealId.isPendingId(m.nsId)) pushDirtyToNs(m.nsId, m.createdAtMs, m.rawNotes)
                else pushNoteUpdateToNs(m.nsId, m.createdAtMs, m.rawNotes)
            }
        }
    }

    /**
     * Push a single locally stored meal to Nightscout in the background.
     * On success the local row's primary key is replaced by the new NS
     * treatment `_id`, which is returned. Returns `null` when NS is disabled,
     * no id came back or the push failed — failures are logged, not propagated.
     * The save's own push and the drain may both hold the row: one at a time, and only while it
     * still waits under [localNsId].
     */
    suspend fun pushDirtyToNs(localNsId: String, createdAtMs: Long, notes: String?): String? = pushLock.withLock {
        if (mealDao.getById(localNsId)?.dirty == true) postDirty(localNsId, createdAtMs, notes) else null
    }

    private val pushLock = Mutex()

    private suspend fun postDirty(
        localNsId: String,
        createdAtMs: Long,
        notes: String?,
    ): String? {
        val settings = settingsStore.data.first()
        // Returns before any network or database access.
        if (!settings.useNightscout || !settings.isNsConfigured()) return null
        val c = credentials()
        // This URL is used only on the v1 path.
        val url = "${c.baseUrl}/api/v1/treatments"
        // Only the v1 body uses the ISO string; v3 takes createdAtMs directly.
        val isoTs = isoFormat(createdAtMs)
        return try {
            // v3 returns the new id directly; v1 returns the created treatments.
            val returnedId = if (c.isV3) {
                v3.postTreatment(c.baseUrl, c.accessToken, "Note", createdAtMs, "de.be10.carbcam", notes)
            } else {
                api.postTreatment(v1u(c, url), c.sha1, TreatmentPost("Note", isoTs, "de.be10.carbcam", notes))
                    .firstOrNull()?._id
            }
            // With no id returned, the local row keeps its local id and null is returned.
            if (returnedId != null) {
                val entity = MealEntity(
                    returnedId, c.baseUrl, createdAtMs, notes ?: "", "de.be10.carbcam",
                    System.currentTimeMillis(), false,
                )
                // The row stored under localNsId is replaced by one keyed by the Nightscout id, so
                // later lookups by the local id no longer find it.
                mealDao.rotatePrimaryKey(localNsId, entity)
                logRepository.info("NS: POST OK (bg)", "local=$localNsId ns=$returnedId")
            }
            returnedId
        } catch (t: Throwable) {
            logRepository.warn("NS: POST FAIL (bg)", "local=$localNsId err=${t.message}")
            null
        }
    }

    /**
     * Soft-delete an NS treatment from CarbCam's perspective.
     * Marks the local row deleted and records a tombstone; the actual
     * NS DELETE is issued later by the drain.
     *
     * Local-only ids never reached NS, so those meals are deleted outright
     * (deleteById) without a tombstone.
     */
    suspend fun softDeleteTreatment(nsId: String) {
        // Local ids never reached Nightscout, so there is nothing for the drain to delete
        // remotely.
        if (SharedLocalMealId.isLocalId(nsId)) {
            logRepository.info("NS: Local DELETE", "id=${nsId.take(8)} (lokal-only)")
            mealDao.deleteById(nsId)
            return
        }
        // The same timestamp goes into the soft-delete mark and the tombstone, so both record one
        // deletion time.
        val now = System.currentTimeMillis()
        logRepository.info("NS: Local SOFT-DELETE", "id=${nsId.take(8)} (NS-DELETE folgt im Drain)")
        // The row is marked deleted before the tombstone is written, so it is hidden locally even
        // when credentials or the tombstone insert fail below.
        mealDao.markDeletedSoft(nsId, now)
        try {
            val c = credentials()
            tombstoneDao.insert(NsTombstoneEntity(c.baseUrl, nsId, now))
        } catch (t: Throwable) {
            // Soft-delete stays in place, only no tombstone for the NS-DELETE
            logRepository.warn("NS: tombstone insert (soft) fail", t.message ?: "")
        }
    }

    // sends DELETE for a Nightscout treatment ID (local IDs are skipped); on success removes
    // the Room entry and reports the deletion to the meal journal
    suspend fun pushPendingSoftDelete(nsId: String) {
        // Local IDs never reached Nightscout, so no request is sent and the Room entry is left as
        // it is.
        if (SharedLocalMealId.isLocalId(nsId)) return
        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments/$nsId"
        logRepository.info("NS: DELETE → (bg)", if (c.isV3) "v3 id=${nsId.take(12)}" else url)
        // Both API paths share one result, so the success and failure handling below covers v1 and
        // v3 alike.
        val result = runCatching {
            if (c.isV3) {
                v3.deleteTreatment(c.baseUrl, c.accessToken, nsId)
            } else {
                api.deleteTreatment(v1u(c, url), c.sha1)
            }
        }
        if (result.isSuccess) {
            logRepository.info("NS: DELETE ✓ (bg)", "id=${nsId.take(8)}")
            // The Room entry is removed only after the server confirmed the delete; on failure it
            // stays.
            mealDao.deleteById(nsId)
            // Runs after the local delete; its own failures are caught inside, so they never undo
            // it.
            postMealJournalDelete(c.baseUrl, nsId)
        } else {
            // Failures are only logged, never rethrown, so callers never see an exception here.
            result.exceptionOrNull()?.let {
                logRepository.warn("NS: DELETE FAIL (bg)", "id=${nsId.take(8)} err=${it.message}")
            }
        }
    }

    // reports a deleted treatment to the meal-journal proxy, if one is configured
    private suspend fun postMealJournalDelete(baseUrl: String, nsId: String) {
        val journalApi = proxyApi ?: return
        // Errors from reading settings or the POST are logged instead of thrown.
        runCatching {
            val installId = InstallId.fromSettings(settingsStore.data.first())
            val response = journalApi.postMealJournal(
                "https://meal-journal.example/de/carbcam-meal-journal.html",
                "YOUR_MEAL_JOURNAL_TOKEN",
                installId,
                AppVersion.current,
                MealJournalPostBody(
                    baseUrl,
                    nsId,
                    "deleted",
                    System.currentTimeMillis(),
                ),
            )
            if (response.isSuccessful) {
                logRepository.info("NS: meal-journal POST", "deleted id=${nsId.take(8)}")
            } else {
                logRepository.warn("NS: meal-journal POST", "http=${response.code()} id=${nsId.take(8)}")
            }
        }.onFailure { e ->
            logRepository.warn("NS: meal-journal POST fail", e.message?.take(80).orEmpty())
        }
    }

    suspend fun deleteTreatmentById(nsId: String) {
        // Pending-lokale Mahlzeiten haben noch keine NS-Treatment-ID: nicht gegen NS rufen,
        // sondern nur lokal löschen. Ganz ohne NS-Sync -> keine Tombstone.
        if (SharedLocalMealId.isLocalId(nsId)) {
            mealDao.deleteById(nsId)
            return
        }
        val creds = credentials()
        val url = "${creds.baseUrl}/api/v1/treatments/$nsId"
        // For v3 only a 12-character ID prefix is logged, not the full URL.
        val target = if (creds.isV3) "v3 id=${nsId.take(12)}" else url
        logRepository.info("NS: DELETE →", target)
        try {
            if (creds.isV3) {
                v3.deleteTreatment(creds.baseUrl, creds.accessToken, nsId)
            } else {
                api.deleteTreatment(v1u(creds, url), creds.sha1)
            }
        } catch (e: Throwable) {
            logRepository.error("NS: DELETE FAIL", "id=${nsId.take(8)} err=${e.message}")
            throw e
        }
        logRepository.info("NS: DELETE ✓", "id=${nsId.take(8)}")
        // Local deletion happens only after the remote delete succeeded; on failure the exception
        // is rethrown above, so the meal row stays and can be retried.
        mealDao.deleteById(nsId)
        // Tombstone für das gelöschte Treatment merken; ein Fehler hier wird nur geloggt.
        try {
            // The tombstone is keyed by base URL and ID, so an ID deleted on one Nightscout server
            // is not marked as gone for another.
            tombstoneDao.insert(
                NsTombstoneEntity(
                    creds.baseUrl,
                    nsId,
                    System.currentTimeMillis(),
                ),
            )
        } catch (e: Throwable) {
            logRepository.warn("NS: tombstone insert fail", e.message.orEmpty())
        }
    }

    /**
     * Bulk-Delete der CarbCam-Treatments auf NS (optional nur "älter als"). Ruft
     * [deleteTreatmentById] sequentiell für jeden Eintrag auf. Returnt die Liste der
     * tatsächlich gelöschten [CarbCamMeal]-Objekte; ein fehlgeschlagener Eintrag bricht
     * die Bulk-Aktion nicht ab.
     *
     * [olderThanMs] begrenzt das Löschen auf Einträge deren createdAtMs VOR dem
     * angegebenen Zeitpunkt liegt. `null` = alle geladenen Einträge.
     *
     * [onProgress] wird nach jedem Delete-Versuch aufgerufen (1-basiert, mit Gesamtzahl).
     */
    suspend fun bulkDeleteTreatments(
        olderThanMs: Long? = null,
        onProgress: ((deleted: Int, total: Int) -> Unit)? = null,
    ): List<CarbCamMeal> {
        // Only the meals returned by loadMeals(500) are candidates, and a meal exactly at
        // olderThanMs is kept.
        val meals = loadMeals(500).let { all ->
            if (olderThanMs != null) all.filter { it.createdAtMs < olderThanMs } else all
        }
        // No candidates means no progress callback at all.
        if (meals.isEmpty()) return emptyList()
        val deleted = mutableListOf<CarbCamMeal>()
        // Each delete fails on its own without stopping the loop; progress is reported after every
        // attempt, successful or not, so the last call always reports total of total.
        meals.forEachIndexed { idx, meal ->
            runCatching { deleteTreatmentById(meal.nsId) }
                .onSuccess { deleted += meal }
            onProgress?.invoke(idx + 1, meals.size)
        }
        return deleted
    }

    data class MigrationResult(
        val migrated: Int,
        val failed: Int,
        val skipped: String? = null,
    )
}
