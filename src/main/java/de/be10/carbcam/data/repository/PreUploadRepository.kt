package de.be10.carbcam.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.PreuploadResponse
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.ImageResize
import de.be10.carbcam.util.InstallId
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a scan photo while the user is still on the scan screen. The backend answers with a
 * short-lived token that the analysis can send instead of the image itself.
 */
class PreUploadRepository(
    private val context: Context,
    private val proxyApi: CarbCamProxyApi,
    private val settingsStore: SettingsStore,
    private val logRepository: LogRepository? = null,
) {
    companion object {
        private const val PREUPLOAD_URL = "https://analyzer.example/de/carbcam-preupload.html"
        private const val TOKEN = "PROXY_APP_KEY_PLACEHOLDER"
    }

    /**
     * Scales the photo at [uri] down to the size the analysis sends, posts it as JPEG and returns
     * the backend's answer. Fails when the photo can't be read, on a network error or on a
     * non-2xx answer (the message then starts with "HTTP <code>").
     */
    suspend fun uploadImage(uri: Uri): Result<PreuploadResponse> = try {
        val jpeg = withContext(Dispatchers.IO) {
            val resized = ImageResize.fromUri(context, uri) ?: throw IOException("Bild nicht lesbar: $uri")
            Base64.decode(resized.base64, Base64.NO_WRAP)
        }
        val installId = InstallId.fromSettings(settingsStore.data.first())
        val t0 = System.currentTimeMillis()
        val response = proxyApi.preupload(
            url = PREUPLOAD_URL,
            bearerToken = TOKEN,
            installId = installId,
            appVersion = AppVersion.current,
            body = jpeg.toRequestBody("image/jpeg".toMediaType()),
        )
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            val err = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
            throw IOException("HTTP ${response.code()}: ${err.take(300)}")
        }
        logRepository?.info(
            "Upload: PreUpload OK",
            "bytes=${jpeg.size} ${body.width}x${body.height} expires_in=${body.expires_in}s " +
                "ms=${System.currentTimeMillis() - t0}",
        )
        Result.success(body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
