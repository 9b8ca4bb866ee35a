/*
 * Reads and writes Nightscout data over its v3 REST API. Each call first turns the access token
 * into a JWT, which is cached per base URL and token and sent as a Bearer header. Every request
 * runs inside withAuthRetry, which on a 401 fetches a fresh JWT once and repeats the request.
 * Search results pass through mapTreatment or mapEntry so callers can rely on _id and created_at.
 * entries and treatmentsRange page backwards by date until they have enough items, the window is
 * exhausted or MAX_PAGES is reached.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentDocV3
import de.be10.carbcam.shared.api.NsEntry
import de.be10.carbcam.shared.api.NsProfile
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.SharedNsConstants
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import retrofit2.HttpException

class NightscoutV3Gateway(
    private val api: NightscoutApi,
    private val logRepository: LogRepository = LogRepository()
) {

    /**
     * expSec may be null; both fields go to SharedNsApi.jwtNeedsRefresh, which decides whether the
     * cached JWT can be reused.
     */
    private data class JwtEntry(val jwt: String, val expSec: Long?)

    @Volatile
    private var jwtCache: Map<String, JwtEntry> = emptyMap()
    /**
     * Guards only writes, so two concurrent inserts cannot drop each other's entry. Two callers
     * may still both fetch a JWT, and the last write wins.
     */
    private val jwtLock = Any()

    /**
     * Pairing base URL and token keeps JWTs for different servers or tokens apart.
     */
    private fun cacheKey(baseUrl: String, token: String): String =
        "$baseUrl|$token"

    private suspend fun authHeaders(
        baseUrl: String,
        token: String,
        forceRefresh: Boolean = false
    ): Map<String, String> {
        val key = cacheKey(baseUrl, token)
        val now = System.currentTimeMillis()
        val cached = jwtCache[key]
        if (
            !forceRefresh &&
            cached != null &&
            !SharedNsApi.jwtNeedsRefresh(cached.jwt, cached.expSec, now)
        ) {
            return mapOf("Authorization" to "Bearer ${cached.jwt}")
        }
        val url = SharedNsApi.authRequestUrl(baseUrl, token)
        // authHeaders is called inside withAuthRetry's try, so an HttpException thrown by the auth
        // request is handled like one from the data request itself.
        val auth = api.nsV3Auth(url)
        val jwt = auth.token
        // A missing JWT raises IllegalStateException, not HttpException, so withAuthRetry neither
        // catches nor retries it.
        if (jwt.isNullOrBlank()) {
            logRepository.error(
                "NS: v3 auth",
                "Kein JWT in Auth-Antwort -> Access-Token pruefen (Rolle/Rechte)"
            )
            error("NS v3: kein JWT in Auth-Antwort (Token gueltig? Rechte?)")
        }
        synchronized(jwtLock) {
            jwtCache = jwtCache + (key to JwtEntry(jwt, auth.exp))
        }
        logRepository.info(
            "NS: v3 auth",
            "JWT geholt exp=${auth.exp ?: "-"} sub=${auth.sub ?: "-"}"
        )
        return mapOf("Authorization" to "Bearer $jwt")
    }

    /**
     * Retries at most once, and only on 401. Any other exception from block or authHeaders passes
     * through unchanged.
     */
    private suspend fun <T> withAuthRetry(
        baseUrl: String,
        token: String,
        tag: String,
        block: suspend (Map<String, String>) -> T
    ): T {
        return try {
            block(authHeaders(baseUrl, token))
        } catch (e: HttpException) {
            when (e.code()) {
                401 -> {
                    logRepository.warn("NS: v3 $tag", "401 (Token/JWT abgelehnt) -> Refresh + Retry")
                    try {
                        // forceRefresh skips the cache, so the retry always uses a newly issued
                        // JWT rather than the rejected one.
                        block(authHeaders(baseUrl, token, forceRefresh = true))
                    } catch (e2: HttpException) {
                        logRepository.error(
                            "NS: v3 $tag",
                            "401 auch nach Refresh -> Token ungueltig oder ohne Leserecht (read)"
                        )
                        throw e2
                    }
                }
                // No refresh is attempted here. The error is logged and rethrown as is.
                403 -> {
                    logRepository.error(
                        "NS: v3 $tag",
                        "403 -> Token fehlt Berechtigung (read/write) fuer diese Aktion"
                    )
                    throw e
                }
                else -> {
                    logRepository.warn("NS: v3 $tag", "HTTP ${e.code()}")
                    throw e
                }
            }
        }
    }

    /**
     * The v3 identifier wins over _id. created_at falls back to the epoch-ms date formatted as
     * ISO. For example, identifier "abc", _id null and created_at null with date 1700000000000
     * yields a copy with _id "abc" and created_at from formatNsIsoFromMs. If nothing differs, the
     * same instance is returned.
     */
    private fun mapTreatment(t: NsTreatment): NsTreatment {
        val id = t.identifier ?: t._id
        val createdAt =
            t.created_at ?: t.date?.let { formatNsIsoFromMs(it) }
        return if (id == t._id && createdAt == t.created_at) t
        else t.copy(_id = id, created_at = createdAt)
    }

    /**
     * Unlike mapTreatment, an existing _id is kept, and identifier fills it only when _id is null.
     */
    private fun mapEntry(e: NsEntry): NsEntry =
        if (e._id == null && e.identifier != null) e.copy(_id = e.identifier) else e

    suspend fun verify(baseUrl: String, token: String) {
        withAuthRetry(baseUrl, token, "status") { headers ->
            val response = api.nsV3GetRaw(
                url = SharedNsApi.v3StatusUrl(baseUrl),
                headers = headers
            )
            // The raw call returns a Response instead of throwing, so a non-2xx status is turned
            // into an HttpException here. That lets withAuthRetry see a 401.
            if (!response.isSuccessful) throw HttpException(response)
        }
    }

    suspend fun profileLatest(baseUrl: String, token: String): NsProfile? {
        val q = SharedNsApi.v3SearchQuery(sortDescField = "date", limit = 1)
        val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "profile")}?$q"
        val response = withAuthRetry(baseUrl, token, "profile SEARCH") { headers ->
            api.nsV3GetProfile(url = url, headers = headers)
        }
        // Sorted by date descending with limit 1, so this is the newest profile, or null when the
        // collection is empty.
        return response.result.firstOrNull()
    }

    suspend fun profileSwitchBefore(
        baseUrl: String,
        token: String,
        mealMs: Long
    ): List<NsTreatment> {
        // 180 Tage zurueck
        val from = mealMs - 15_552_000_000L
        // The window spans 15,552,000,000 ms (180 × 86,400,000) up to and including mealMs. With
        // descending sort and limit 1, the list holds at most the latest Profile Switch or is
        // empty. The space in the event type is written as %20, matching the replace in
        // carbCorrections.
        val q = SharedNsApi.v3SearchQuery(
            sortDescField = "date",
            limit = 1,
            filters = listOf(
                "eventType\$eq" to "Profile%20Switch",
                "date\$gte" to from.toString(),
                "date\$lte" to mealMs.toString()
            )
        )
        val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "treatments")}?$q"
        val response = withAuthRetry(baseUrl, token, "treatments SEARCH") { headers ->
            api.nsV3GetTreatments(url = url, headers = headers)
        }
        return response.result.map { mapTreatment(it) }
    }

    /**
     * upper is exclusive and fromMs inclusive. For example, count 2500 requests pages of 1000,
     * 1000 and 500, each bounded above by the smallest date of the previous page.
     */
    suspend fun entries(
        baseUrl: String,
        token: String,
        fromMs: Long,
        upper: Long,
        count: Int
    ): List<NsEntry> {
        val out = mutableListOf<NsEntry>()
        var upper = upper
        var pages = 0
        // The post-increment compares the old value, allowing up to MAX_PAGES requests.
        while (out.size < count && pages++ < MAX_PAGES) {
            val need = minOf(PAGE_MAX, count - out.size)
            val q = SharedNsApi.v3SearchQuery(
                sortDescField = "date",
                limit = need,
                filters = listOf(
                    "date\$gte" to fromMs.toString(),
                    "date\$lt" to upper.toString()
                )
            )
            val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "entries")}?$q"
            val page = withAuthRetry(baseUrl, token, "entries SEARCH") { headers ->
                api.nsV3GetEntries(url = url, headers = headers)
            }.result
            if (page.isEmpty()) break
            out += page.map { mapEntry(it) }
            // A page shorter than requested means the window has no more matching documents.
            if (page.size < need) break
            val min = page.minOf { it.date }
            // Stops when the cursor would not move down, which would otherwise repeat the same
            // request.
            if (min >= upper) break
            upper = min
            // The cursor has reached the lower bound, so no further page can match.
            if (upper <= fromMs) break
        }
        return out
    }

    /**
     * Pages backwards by created_at. Passing the created_at of the last returned note as beforeIso
     * fetches the next older page, and null starts from the newest.
     */
    suspend fun notesPage(
        baseUrl: String,
        token: String,
        beforeIso: String?,
        pageSize: Int
    ): List<NsTreatment> {
        val extra = mutableListOf("eventType\$eq" to "Note")
        beforeIso?.let { extra.add("created_at\$lt" to it) }
        val q = SharedNsApi.v3SearchQuery(
            sortDescField = "created_at",
            limit = pageSize,
            filters = extra
        )
        val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "treatments")}?$q"
        val response = withAuthRetry(baseUrl, token, "notes SEARCH") { headers ->
            api.nsV3GetTreatments(url = url, headers = headers)
        }
        // The CarbCam count is only logged. All notes are returned unfiltered.
        val all = response.result.map { mapTreatment(it) }
        val relevant = all.count {
            SharedNsConstants.isCarbCamTreatmentOrNotes(enteredBy = it.enteredBy, notes = it.notes)
        }
        logRepository.info(
            "NS: v3 notesPage",
            "n=${all.size} carbcam=$relevant beforeIso=${beforeIso ?: "-"}"
        )
        return all
    }

    /**
     * Same backward paging as entries, but over treatments.
     */
    suspend fun treatmentsRange(
        baseUrl: String,
        token: String,
        fromMs: Long,
        upper: Long,
        count: Int
    ): List<NsTreatment> {
        val out = mutableListOf<NsTreatment>()
        var upper = upper
        var pages = 0
        while (out.size < count && pages++ < MAX_PAGES) {
            val need = minOf(PAGE_MAX, count - out.size)
            val q = SharedNsApi.v3SearchQuery(
                sortDescField = "date",
                limit = need,
                filters = listOf(
                    "date\$gte" to fromMs.toString(),
                    "date\$lt" to upper.toString()
                )
            )
            val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "treatments")}?$q"
            val page = withAuthRetry(baseUrl, token, "treatments SEARCH") { headers ->
                api.nsV3GetTreatments(url = url, headers = headers)
            }.result
            if (page.isEmpty()) break
            out += page.map { mapTreatment(it) }
            if (page.size < need) break
            // Treatment dates are nullable. If no item on the page has one, there is no cursor to
            // move to, so paging stops.
            val min = page.mapNotNull { it.date }.minOrNull() ?: break
            if (min >= upper) break
            upper = min
            if (upper <= fromMs) break
        }
        return out
    }

    /**
     * A single request without paging, so at most count results. Both bounds are inclusive here,
     * unlike the exclusive upper bound in treatmentsRange.
     */
    suspend fun carbCorrections(
        baseUrl: String,
        token: String,
        fromMs: Long,
        toMs: Long,
        eventType: String,
        count: Int
    ): List<NsTreatment> {
        val q = SharedNsApi.v3SearchQuery(
            sortDescField = "date",
            limit = count,
            filters = listOf(
                "eventType\$eq" to eventType.replace(" ", "%20"),
                "date\$gte" to fromMs.toString(),
                "date\$lte" to toMs.toString()
            )
        )
        val url = "${SharedNsApi.v3CollectionUrl(baseUrl, "treatments")}?$q"
        val response = withAuthRetry(baseUrl, token, "treatments SEARCH") { headers ->
            api.nsV3GetTreatments(url = url, headers = headers)
        }
        return response.result.map { mapTreatment(it) }
    }

    /** POST Treatment -> identifier. */
    suspend fun postTreatment(
        baseUrl: String,
        token: String,
        eventType: String,
        createdAtMs: Long,
        enteredBy: String,
        notes: String? = null,
        carbs: Double? = null
    ): String {
        // date and created_at come from the same instant. enteredBy is also sent as app.
        val doc = TreatmentDocV3(
            eventType = eventType,
            created_at = formatNsIsoFromMs(createdAtMs),
            date = createdAtMs,
            app = enteredBy,
            enteredBy = enteredBy,
            notes = notes,
            carbs = carbs
        )
        val url = SharedNsApi.v3CollectionUrl(baseUrl, "treatments")
        val response = withAuthRetry(baseUrl, token, "treatments CREATE") { headers ->
            api.nsV3PostTreatment(url = url, headers = headers, body = doc)
        }
        // The server-assigned identifier is what putTreatment and deleteTreatment expect.
        return response.identifier
    }

    /** PUT Treatment – schreibt `date` (Epoch-ms) und `created_at` (ISO) wie postTreatment. */
    suspend fun putTreatment(
        baseUrl: String,
        token: String,
        identifier: String,
        eventType: String,
        createdAtMs: Long,
        enteredBy: String,
        notes: String
    ) {
        // This document has no carbs argument, unlike the one built in postTreatment.
        val doc = TreatmentDocV3(
            eventType = eventType,
            created_at = formatNsIsoFromMs(createdAtMs),
            date = createdAtMs,
            app = enteredBy,
            enteredBy = enteredBy,
            notes = notes
        )
        val url = SharedNsApi.v3DocUrl(
            baseUrl = baseUrl,
            collection = "treatments",
            identifier = identifier
        )
        withAuthRetry(baseUrl, token, "treatments UPDATE") { headers ->
            val response = api.nsV3PutTreatment(
                url = url,
                headers = headers,
                body = doc
            )
            if (!response.isSuccessful) throw HttpException(response)
        }
    }

    suspend fun deleteTreatment(baseUrl: String, token: String, identifier: String) {
        val url = SharedNsApi.v3DocUrl(
            baseUrl = baseUrl,
            collection = "treatments",
            identifier = identifier
        )
        withAuthRetry(baseUrl, token, "treatments DELETE") { headers ->
            val response = api.nsV3Delete(url = url, headers = headers)
            // A 404 counts as success, so deleting a treatment that is already gone does not fail.
            if (!response.isSuccessful && response.code() != 404) {
                throw HttpException(response)
            }
        }
    }

    private companion object {
        /**
         * Together with PAGE_MAX, one paged call returns at most 120 × 1000 = 120,000 documents.
         */
        const val MAX_PAGES = 120
        const val PAGE_MAX = 1000
    }
}
