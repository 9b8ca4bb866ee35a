/*
 * Sends meals to a single share endpoint over HTTP, and also removes shares, lists own and nearby
 * shares, votes and reports. Every call switches to the IO dispatcher, builds an OkHttp request
 * against BASE with the common headers from carbCamHeaders, and decodes the JSON answer into
 * ShareResponse. The lower-level calls (share, unshare, getOwn, getNearby, voteHelpful, report)
 * wrap their work in Result. The sheet-facing calls below them build on these or on sendReport,
 * and turn answers that are not ok into failures or thrown exceptions. Logging goes to the
 * optional logRepository.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.util.AppVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * logRepository may be null; every log call goes through ?. so a null repository just skips
 * logging.
 */
class ShareRepository(private val logRepository: LogRepository? = null) {

    private val client = ApiClient.client
    /**
     * ignoreUnknownKeys lets server fields that ShareResponse does not declare pass without a
     * decoding error.
     */
    private val json   = Json { ignoreUnknownKeys = true }

    /**
     * A blank install id leaves out the install header, while version, tier (always "free") and
     * platform (always "android") are set on every request; the builder is returned for chaining.
     */
    private fun Request.Builder.carbCamHeaders(installId: String): Request.Builder {
        if (installId.isNotBlank()) header("X-CarbCam-Install-Id", installId)
        return header("X-CarbCam-Version",  AppVersion.current)
            .header("X-CarbCam-Tier",       "free")
            .header("X-CarbCam-Platform",   "android")
    }

    /**
     * Only exceptions such as network errors make the Result fail; a non-2xx answer other than 409
     * still succeeds, carrying whatever ok value the server sent.
     */
    suspend fun share(payload: SharePayload): Result<ShareResponse> = withContext(Dispatchers.IO) {
        logRepository?.info("Share", "POST meal_id=${payload.meal_id}")
        runCatching {
            val body = json.encodeToString(payload)
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(BASE)
                .carbCamHeaders(payload.install_id)
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            // A missing body becomes "{}", but an empty string still reaches the decoder and fails
            // there.
            val text = response.body?.string() ?: "{}"
            logRepository?.info("Share", "HTTP ${response.code}")
            // The inner runCatching keeps a non-JSON body from failing the whole call, falling
            // back to a default ShareResponse. ok is then forced true on 2xx or 409.
            runCatching { json.decodeFromString<ShareResponse>(text) }
                .getOrDefault(ShareResponse())
                .let { if (response.isSuccessful || response.code == 409) it.copy(ok = true) else it }
        }
    }

    suspend fun unshare(installId: String, mealId: String): Result<ShareResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("$BASE?install_id=$installId&meal_id=$mealId")
                    .carbCamHeaders(installId)
                    .delete()
                    .build()
                val text = client.newCall(request).execute().body?.string() ?: "{}"
                // The decode target is inferred as ShareResponse from the return type; here,
                // unlike share, an unparseable body fails the Result.
                json.decodeFromString(text)
            }
        }

    suspend fun getOwn(installId: String): Result<ShareResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$BASE?install_id=$installId&own=1")
                .carbCamHeaders(installId)
                .get()
                .build()
            val text = client.newCall(request).execute().body?.string() ?: "{}"
            json.decodeFromString(text)
        }
    }

    /**
     * With the default empty installId no install header is sent; radius defaults to 25.
     */
    suspend fun getNearby(lat: Double, lng: Double, radiusKm: Int = 25, installId: String = ""): Result<ShareResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("$BASE?lat=$lat&lng=$lng&radius=$radiusKm")
                    .carbCamHeaders(installId)
                    .get()
                    .build()
                val text = client.newCall(request).execute().body?.string() ?: "{}"
                json.decodeFromString(text)
            }
        }

    suspend fun voteHelpful(shareId: String, installId: String): Result<ShareResponse> =
        withContext(Dispatchers.IO) {
            // Only the first 8 characters of the install id are logged.
            logRepository?.info("Vote", "helpful shareId=$shareId install=${installId.take(8)}…")
            runCatching {
                // The share id and the helpful flag go both in the JSON body and in the query
                // string.
                val body = buildJsonObject {
                    put("id", shareId)
                    put("helpful", 1)
                }.toString()
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$BASE?id=$shareId&helpful=1")
                    .carbCamHeaders(installId)
                    .put(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: "{}"
                logRepository?.info("Vote", "HTTP ${response.code}")
                runCatching { json.decodeFromString<ShareResponse>(text) }
                    .getOrDefault(ShareResponse())
                    .let { if (response.isSuccessful) it.copy(ok = true) else it }
            }.also { result ->
                if (result.isFailure) logRepository?.warn("Vote", "Error: ${result.exceptionOrNull()?.message}")
            }
        }

    /**
     * The status code from sendReport is dropped, so any HTTP answer gives a successful Result;
     * only thrown exceptions make it fail.
     */
    suspend fun report(shareId: String, reason: String, foods: String, location: String, installId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            logRepository?.info("Report", "shareId=$shareId reason=$reason")
            runCatching {
                sendReport(shareId, reason, installId)
                Unit
            }.also { result ->
                if (result.isFailure) logRepository?.warn("Report", "Error: ${result.exceptionOrNull()?.message}")
            }
        }

    /** PUT `?id=<shareId>&flag=1` with body `{"reason": …}`; returns the HTTP status. */
    private fun sendReport(shareId: String, reason: String, installId: String): Int {
        val body = buildJsonObject {
            put("reason", reason)
        }.toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$BASE?id=$shareId&flag=1")
            .carbCamHeaders(installId)
            .put(body)
            .build()
        // use closes the response after reading the status; the body is never read.
        val code = client.newCall(request).execute().use { it.code }
        logRepository?.info("Report", "HTTP $code")
        return code
    }

    // ── Calls made by the share sheet and the nearby sheet ──

    /**
     * Shares a meal from the share sheet. It goes out in the share page's one wire format,
     * [SharePayload], plus `photo_thumb` (base64 JPEG) when there is a thumbnail:
     * items become the `foods` text ("Pasta (45 g), Salad (5 g)"), ai_carbs_g is `ai_carbs`, and
     * community_carbs_g is `user_carbs` when it differs from the AI value. A blank comment is
     * sent as "". The result fails when the server does not answer ok (409, already shared,
     * counts as ok).
     */
    suspend fun shareMeal(installId: String, payload: SharedMealPayload): Result<ShareResponse> =
        withContext(Dispatchers.IO) {
            logRepository?.info("Share", "POST meal_id=${payload.meal_id} items=${payload.items.size} thumb=${payload.photo_thumb != null}")
            runCatching {
                // A blank id makes require throw, and runCatching turns that into a failed Result
                // before any request is built.
                require(installId.isNotBlank()) { "no install id" }
                // Example: items Pasta 45 and Salad 5 give foods "Pasta (45 g), Salad (5 g)"; with
                // ai_carbs_g 50 and community_carbs_g 50 user_carbs is null, with 60 it is 60.
                val wire = SharePayload(
                    install_id = installId,
                    meal_id = payload.meal_id,
                    foods = payload.items.joinToString(", ") { "${it.name} (${it.carbs} g)" },
                    ai_carbs = payload.ai_carbs_g,
                    user_carbs = payload.community_carbs_g.takeIf { it != payload.ai_carbs_g },
                    location_name = payload.location_name,
                    lat = payload.lat,
                    lng = payload.lng,
                    comment = payload.comment?.trim().orEmpty(),
                    lang = SharedI18n.lang,
                )
                // Encoding to a JsonObject first lets photo_thumb be added as a key that
                // SharePayload's serializer does not produce.
                val fields = json.encodeToJsonElement(SharePayload.serializer(), wire).jsonObject
                // A null or blank thumbnail leaves the key out entirely.
                val bodyJson = JsonObject(
                    if (payload.photo_thumb.isNullOrBlank()) fields
                    else fields + ("photo_thumb" to JsonPrimitive(payload.photo_thumb)),
                )
                val request = Request.Builder()
                    .url(BASE)
                    .carbCamHeaders(installId)
                    .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    logRepository?.info("Share", "HTTP ${response.code}")
                    // A blank body is decoded as "{}", and any decoding error falls back to a
                    // default ShareResponse, so the HTTP status alone decides the outcome.
                    val decoded = runCatching { json.decodeFromString<ShareResponse>(text.ifBlank { "{}" }) }
                        .getOrDefault(ShareResponse())
                    when {
                        // Any other status throws with the server's error text, or for example
                        // "HTTP 500" when there is none; runCatching turns this into a failure and
                        // also logs it.
                        response.isSuccessful || response.code == 409 -> decoded.copy(ok = true)
                        else -> throw IllegalStateException(decoded.error ?: "HTTP ${response.code}")
                    }
                }
            }.also { result ->
                if (result.isFailure) logRepository?.warn("Share", "Error: ${result.exceptionOrNull()?.message}")
            }
        }

    /**
     * Removes this install's share of the meal [mealId]. Fails when the server does not confirm
     * with ok (for example 404 when nothing was shared).
     */
    suspend fun deleteSharedMeal(installId: String, mealId: String): Result<ShareResponse> =
        unshare(installId, mealId).mapCatching { r ->
            check(r.ok) { r.error ?: "unshare failed" }
            // r is returned unchanged when ok.
            r
        }

    /** Removes an own share by its share id (the server matches share id or meal id). */
    suspend fun remove(shareId: String, installId: String): Result<ShareResponse> =
        deleteSharedMeal(installId, shareId)

    /**
     * The share ids and meal ids of this install's own shares, blank ones dropped. Throws when
     * the request fails, so a caller can keep what it had.
     */
    suspend fun getOwnShareIds(installId: String): List<String> {
        // A blank install id returns an empty list without a request.
        if (installId.isBlank()) return emptyList()
        // getOrThrow rethrows the request failure. Example: shares {id "s1", meal_id "m1"} and {id
        // "", meal_id "m1"} give ["s1", "m1"].
        return getOwn(installId).getOrThrow().shared_meals
            .flatMap { listOf(it.id, it.meal_id) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /** Votes a share helpful; true only when the server answered with a 2xx status. */
    suspend fun markHelpful(shareId: String, installId: String): Boolean =
        voteHelpful(shareId, installId).getOrNull()?.ok == true

    /**
     * Reports a share. [reason] is the fixed key ("wrong", "inappropriate", "spam", "other"); a
     * non-blank [detail] is appended as "reason: detail". Throws on a network error or a non-2xx
     * answer.
     */
    suspend fun reportShare(shareId: String, installId: String, reason: String, detail: String = "") {
        // Nothing here is wrapped in Result, so network exceptions and the check below reach the
        // caller.
        withContext(Dispatchers.IO) {
            // Example: reason "spam" with detail " bot " sends "spam: bot"; a blank detail sends
            // just "spam".
            val text = detail.trim().let { if (it.isEmpty()) reason else "$reason: $it" }
            logRepository?.info("Report", "shareId=$shareId reason=$reason")
            val code = sendReport(shareId, text, installId)
            // For example a 403 throws IllegalStateException "report HTTP 403".
            check(code in 200..299) { "report HTTP $code" }
        }
    }

    /**
     * All calls use this one address and are told apart by HTTP method and query parameters.
     */
    companion object {
        private const val BASE = "https://share.example/de/carbcam-share.html"
    }
}
