package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.NsTombstoneDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    val mealDao: MealDao,
    private val tombstoneDao: NsTombstoneDao,
    private val logRepository: LogRepository,
    // Proxy-API fuer den Meal-Journal-Pull. null = aus.
    private val proxyApi: CarbCamProxyApi?,
    private val v3: NightscoutV3Gateway
) {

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

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String?): Long? = parseNsIsoToMs(iso)
    }

    /** Meal-Journal-Cursor pro Instanz-URL. In-Memory: ohne Eintrag erster Pull mit 24h-Lookback. */
    private val lastJournalTsByUrl: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    private val journalLock = Any()

    /** Instanz-URL, unter der Mahlzeiten lokal liegen, wenn Nightscout aus ist. */
    val LOCAL_NS_URL: String = SharedNsConstants.LOCAL_NS_URL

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
                        accessToken = c.accessToken,
                        lastCreatedCursor = lastCreatedIso,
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
                    api.getTreatments(v1u(c, url), hashedSecret = c.sha1)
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
                instanceUrl = c.baseUrl,
                createdMs = ts,
                notes = t.notes ?: "",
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

}
