package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.util.AppVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ShareRepository(private val logRepository: LogRepository? = null) {

    private val client = ApiClient.client
    /**
     * Fields the server adds that ShareResponse lacks are ignored instead of failing decoding.
     */
    private val json   = Json { ignoreUnknownKeys = true }

    private fun Request.Builder.carbCamHeaders(installId: String): Request.Builder {
        // A blank id sends no install header, which is what getNearby does with its default.
        if (installId.isNotBlank()) header("X-CarbCam-Install-Id", installId)
        return header("X-CarbCam-Version",  AppVersion.current)
            .header("X-CarbCam-Tier",       "free")
            .header("X-CarbCam-Platform",   "android")
    }

    /**
     * execute() blocks, so calls run on the IO dispatcher, and runCatching turns network and parse
     * exceptions into a failed Result.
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
            // A missing body becomes "{}", which decodes to ShareResponse's default values.
            val text = response.body?.string() ?: "{}"
            logRepository?.info("Share", "HTTP ${response.code}")
            // An unparseable body falls back to a default ShareResponse rather than failing, and a
            // 409 Conflict is marked ok just like a 2xx status.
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
                // Unlike share, a body that fails to decode makes the whole Result fail.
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
                // The share id and the helpful flag are sent both in the JSON body and in the
                // query string.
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

    suspend fun report(shareId: String, reason: String, foods: String, location: String, installId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            logRepository?.info("Report", "shareId=$shareId reason=$reason")
            runCatching {
                val body = buildJsonObject {
                    put("reason", reason)
                }.toString()
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("$BASE?id=$shareId&flag=1")
                    .carbCamHeaders(installId)
                    .put(body)
                    .build()
                val response = client.newCall(request).execute()
                // The result succeeds whenever any response arrives, whatever its status code;
                // only exceptions make it fail.
                logRepository?.info("Report", "HTTP ${response.code}")
            }.also { result ->
                if (result.isFailure) logRepository?.warn("Report", "Error: ${result.exceptionOrNull()?.message}")
            }
        }

    companion object {
        private const val BASE = "https://share.example/de/carbcam-share.html"
    }
}
