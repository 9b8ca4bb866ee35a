package de.be10.carbcam.data.repository

import android.content.Context
import android.net.Uri
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.db.PhotoDao
import de.be10.carbcam.data.db.PhotoEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.api.ImagePayload
import de.be10.carbcam.shared.api.PhotoUploadRequest
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.ImageResize
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PhotoRepository(
    private val context: Context,
    private val settingsStore: SettingsStore,
    private val proxyApi: CarbCamProxyApi,
    private val photoDao: PhotoDao,
    private val logRepository: LogRepository? = null,
) {

    // Negative-Cache fuer "kein Bild vorhanden"-Ergebnisse pro Mahlzeit
    // (createdAtMs -> Zeitpunkt der Markierung). Verhindert wiederholte
    // Backend-Roundtrips fuer Mahlzeiten ohne Foto; gilt EMPTY_PHOTO_TTL_MS lang.
    private val emptyPhotoCache: java.util.concurrent.ConcurrentHashMap<Long, Long> =
        java.util.concurrent.ConcurrentHashMap()

    suspend fun uploadPhotos(uris: List<Uri>, entryId: String? = null): List<String> {
        if (uris.isEmpty()) return emptyList()
        val prefs = settingsStore.data.first()
        val installId = InstallId.fromSettings(prefs)
        // Trimmed and lowercased. A blank value is sent as null.
        val eidNorm = entryId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // URIs that fail to decode are dropped without a log entry, so the result can hold fewer
        // filenames than uris. Uploads use 900 px / quality 72, while the local cache uses 600 px
        // / 65.
        val payloads = uris.mapNotNull { uri ->
            ImageResize.fromUri(context, uri, maxDim = 900, jpegQuality = 72)
                ?.let { ImagePayload(mimeType = it.mimeType, data = it.base64) }
        }
        if (payloads.isEmpty()) {
            logRepository?.warn(
                "Photo-Upload: keine Payloads",
                "uris=${uris.size} install=${installId.take(8)}",
            )
            return emptyList()
        }
        // Erst Batch versuchen, bei Fehler auf Einzel-Uploads zurueckfallen.
        // Ein fehlschlagendes Foto blockt dann nicht die anderen.
        try {
            val resp = proxyApi.uploadPhotos(
                url = PHOTOS_URL,
                bearerToken = FEEDBACK_TOKEN,
                installId = installId,
                tier = APP_TIER,
                appVersion = AppVersion.current,
                body = PhotoUploadRequest(photos = payloads, eid = eidNorm),
            )
            if (resp.isSuccessful) {
                // A successful batch with an empty filename list is handled like a failure and
                // falls through to the per-photo loop.
                val filenames = resp.body()?.filenames.orEmpty()
                if (filenames.isNotEmpty()) return filenames
                logRepository?.warn(
                    "Photo-Upload: Batch leer",
                    "http=${resp.code()} install=${installId.take(8)} payloads=${payloads.size}",
                )
            } else {
                logRepository?.warn(
                    "Photo-Upload: Batch HTTP-Fehler",
                    "http=${resp.code()} install=${installId.take(8)} payloads=${payloads.size}",
                )
            }
        } catch (e: Throwable) {
            logRepository?.warn(
                "Photo-Upload: Batch Exception, Fallback Per-Foto",
                "install=${installId.take(8)} payloads=${payloads.size} error=${e.message}",
            )
        }
        // Per-Foto-Fallback: jede Payload einzeln (mit entryId) hochladen,
        // Erfolge gesammelt zurueckgeben.
        val ok = mutableListOf<String>()
        var failCount = 0
        for ((idx, payload) in payloads.withIndex()) {
            try {
                val r = proxyApi.uploadPhotos(
                    url = PHOTOS_URL,
                    bearerToken = FEEDBACK_TOKEN,
                    installId = installId,
                    tier = APP_TIER,
                    appVersion = AppVersion.current,
                    body = PhotoUploadRequest(photos = listOf(payload), eid = eidNorm),
                )
                // A successful response with no filenames adds nothing and is not counted as a
                // failure. If every photo ends that way, the warning below is not logged.
                if (r.isSuccessful) {
                    val fns = r.body()?.filenames.orEmpty()
                    ok.addAll(fns)
                } else {
                    failCount++
                    logRepository?.warn(
                        "Photo-Upload: Per-Foto HTTP-Fehler",
                        "idx=$idx http=${r.code()} install=${installId.take(8)}",
                    )
                }
            } catch (e: Throwable) {
                failCount++
                logRepository?.warn(
                    "Photo-Upload: Per-Foto Exception",
                    "idx=$idx install=${installId.take(8)} error=${e.message}",
                )
            }
        }
        // Logged only when no photo went through and at least one attempt failed.
        if (ok.isEmpty() && failCount > 0) {
            logRepository?.warn(
                "Photo-Upload: ALLE Per-Foto-Versuche fehlgeschlagen",
                "install=${installId.take(8)} payloads=${payloads.size} — Note geht ohne photos:-Segment raus",
            )
        }
        return ok
    }

    // ---- Lokaler Photo-Cache (PhotoEntity) -----------

    suspend fun loadLocal(tsKey: Long, entryId: String? = null): List<String> {
        // Mit entryId zaehlt ausschliesslich der entryId-Match. Ein
        // gespeichertes Foto wandert also nicht mit, wenn Datum oder Uhrzeit
        // der Mahlzeit nachtraeglich geaendert werden.
        if (!entryId.isNullOrBlank()) {
            return photoDao.forEntryId(entryId).map { it.dataUrl }.distinct()
        }
        // Pfad fuer Mahlzeiten ohne entryId.
        val exact = photoDao.forTs(tsKey)
        if (exact.isNotEmpty()) return exact.map { it.dataUrl }.distinct()
        // Enger ±60-Sekunden-Match
        val tight = photoDao.fuzzy(tsKey - 60_000L, tsKey + 60_000L)
        if (tight.isNotEmpty()) {
            // Only rows sharing the single closest tsKey are returned. With tsKey 1_000_000 and
            // rows at 970_000 and 1_040_000 (30 s vs 40 s away), only the 970_000 rows come back.
            // On an equal distance, minByOrNull keeps the first row found.
            val closest = tight.minByOrNull { kotlin.math.abs(it.tsKey - tsKey) }?.tsKey
            return tight.filter { it.tsKey == closest }.map { it.dataUrl }.distinct()
        }
        val widerSpan = 10L * 60L * 1000L
        // 10 * 60 * 1000 = 600_000 ms, so the window is tsKey ± 10 minutes on both sides.
        val wide = photoDao.fuzzy(tsKey - widerSpan, tsKey + 10L * 60L * 1000L)
        if (wide.isEmpty()) return emptyList()
        // Weiter ±10-Minuten-Match: nur den *naehesten* Zeitpunkt zurueckgeben,
        // damit sich nicht Fotos zweier verschiedener Mahlzeiten mischen.
        val closest = wide.minByOrNull { kotlin.math.abs(it.tsKey - tsKey) }?.tsKey
        return wide.filter { it.tsKey == closest }.map { it.dataUrl }.distinct()
    }

    suspend fun saveLocal(tsKey: Long, entryId: String?, dataUrls: List<String>) {
        // Der Mutex serialisiert die Schreibfolge (lesen, loeschen, einfuegen).
        saveLocalMutex.withLock {
            // Vorhandenen cachedAtMs-Stempel uebernehmen: zuerst ueber die
            // entryId, sonst ueber tsKey, sonst frisches "jetzt"-Timestamp.
            val now = System.currentTimeMillis()
            val priorByEntry = if (!entryId.isNullOrBlank()) {
                photoDao.forEntryId(entryId).firstOrNull()?.cachedAtMs
            } else null
            // The cachedAtMs stamp must be read before the deletes below remove the rows it comes
            // from. A rewrite keeps the first stamp: the entryId row wins, then the tsKey row, and
            // only a meal with neither gets now.
            val prior = priorByEntry ?: photoDao.forTs(tsKey).firstOrNull()?.cachedAtMs ?: now
            // Alte Eintraege fuer tsKey und entryId ersetzen.
            photoDao.deleteForTs(tsKey)
            if (!entryId.isNullOrBlank()) photoDao.deleteForEntryId(entryId)
            // Duplicates are removed before indexing, so positions run 0..n-1 without gaps. A
            // blank entryId is stored as null.
            val list = dataUrls.distinct().mapIndexed { idx, url ->
                PhotoEntity(
                    tsKey = tsKey,
                    entryId = entryId?.takeIf { it.isNotBlank() },
                    slot = idx,
                    dataUrl = url,
                    cachedAtMs = prior,
                )
            }
            photoDao.insertAll(list)
        }
    }

    /** Serialisiert die Schreibzugriffe in [saveLocal]. */
    private val saveLocalMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Converts each URI to a data URL, first via ImageResize, then from raw bytes. Returns how
     * many were cached.
     */
    suspend fun cacheLocalImageUris(mealTimeMs: Long, entryId: String?, uris: List<Uri>): Int {
        if (uris.isEmpty()) return 0
        val cached = uris.mapNotNull { uri ->
            // Path 1 — primary: ImageResize decoder
            val primary = ImageResize.fromUri(context, uri, maxDim = 600, jpegQuality = 65)
                ?.let { "data:${it.mimeType};base64,${it.base64}" }
            if (primary != null) return@mapNotNull primary
            // Path 2 — fallback: raw bytes via ContentResolver, encoded as
            // data URL directly. Capped at 1.5 MB.
            val rawCap = 1_500_000
            try {
                // A null type from the resolver is treated as image/jpeg.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null && bytes.isNotEmpty()) {
                    if (bytes.size > rawCap) {
                        logRepository?.warn(
                            "Photo",
                            "cacheLocalImageUris: raw-bytes fallback too big (${bytes.size}b > 1.5MB cap), skipping cache for $uri",
                        )
                        return@mapNotNull null
                    }
                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    logRepository?.info(
                        "Photo",
                        "cacheLocalImageUris: raw-bytes fallback for $uri, ${bytes.size}b mime=$mime",
                    )
                    "data:$mime;base64,$b64"
                } else {
                    logRepository?.warn("Photo", "cacheLocalImageUris: raw-bytes fallback got empty/null for $uri")
                    null
                }
            } catch (e: Throwable) {
                logRepository?.warn("Photo", "cacheLocalImageUris: raw-bytes fallback threw for $uri: ${e.message}")
                null
            }
        }
        // saveLocal replaces every stored photo for this tsKey and entryId, so this call replaces
        // the cached set rather than adding to it. The count can be lower than uris.size when
        // images fail to convert.
        if (cached.isNotEmpty()) saveLocal(mealTimeMs, entryId, cached)
        return cached.size
    }

    // ---- Remote fetch ----

    /**
     * Negative-Cache fuer Fotos, die der Server mit 404 beantwortet hat.
     * Bekannte 404 werden ohne Netz-Request mit null beantwortet.
     */
    private val notFoundCache = PhotoNotFoundCache(context)

    /** Convenience-Wrapper: true, wenn das Foto in irgendeiner Groesse
     *  vorher als 404 gemeldet wurde. */
    fun isPhotoKnownDead(idOrFilename: String): Boolean =
        notFoundCache.isDeadAllSizes(idOrFilename)

    /**
     * Returns a data URL, or null for a blank id, a known 404, a network or HTTP error, an empty
     * body, or an undecodable body over 1 MB.
     */
    suspend fun fetchPhotoRemote(idOrFilename: String, size: String? = "small"): String? {
        if (idOrFilename.isBlank()) return null
        // Bekannte 404 fuer diese Groesse: kein Netz-Request.
        if (notFoundCache.isDead(idOrFilename, size)) return null
        val prefs = settingsStore.data.first()
        val installId = InstallId.fromSettings(prefs)
        val resp = try {
            proxyApi.fetchPhoto(
                url = PHOTOS_URL,
                bearerToken = FEEDBACK_TOKEN,
                photoId = idOrFilename,
                size = size,
                installId = installId,
                tier = APP_TIER,
                appVersion = AppVersion.current,
            )
        } catch (e: Throwable) {
            logRepository?.warn(
                "Photo", "fetchPhotoRemote: network error for id=$idOrFilename size=$size install=$installId: ${e.message}",
            )
            return null
        }
        if (!resp.isSuccessful) {
            logRepository?.warn(
                "Photo", "fetchPhotoRemote: HTTP ${resp.code()} for id=$idOrFilename size=$size install=$installId",
            )
            // Only a 404 is memoized. Other HTTP errors and network failures are retried on the
            // next call.
            if (resp.code() == 404) notFoundCache.markDead(idOrFilename, size)
            return null
        }
        // Erfolg: altes 404-Memo (gleicher Filename) raus
        notFoundCache.clearDead(idOrFilename, size)
        val body = resp.body() ?: return null
        // use closes the response body after reading it.
        val raw = body.use { it.bytes() }
        if (raw.isEmpty()) return null
        val contentType = resp.headers()["Content-Type"]
        // "image/png; charset=x" becomes "image/png". A missing header gives image/jpeg. This mime
        // is used only by the raw-bytes fallback.
        val mime = contentType?.substringBefore(';')?.trim() ?: "image/jpeg"
        val resized = try {
            // Decoding and re-encoding at 600 px / quality 65 matches the size used by
            // cacheLocalImageUris.
            val decoded = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size)
            if (decoded != null) {
                ImageResize.fromBitmap(decoded, maxDim = 600, jpegQuality = 65)
            } else null
        } catch (_: Throwable) { null }
        if (resized != null) {
            return "data:${resized.mimeType};base64,${resized.base64}"
        }
        // The raw fallback caps at 1_000_000 bytes here, below the 1_500_000 used for local URIs.
        val rawCap = 1_000_000
        return if (raw.size <= rawCap) {
            val b64 = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP)
            "data:$mime;base64,$b64"
        } else {
            logRepository?.warn(
                "Photo",
                "fetchPhotoRemote: decoder failed AND bytes=${raw.size} > 1MB cap, skipping cache for $idOrFilename",
            )
            null
        }
    }

    suspend fun deleteForMeal(
        tsKey: Long,
        entryId: String?,
        filenames: List<String>,
        mealNsId: String? = null,
        mealNsUrl: String? = null,
    ) {
        // Always wipe the local cache for this meal first; it stays cleared
        // even if the network delete fails later.
        photoDao.deleteForTs(tsKey)
        if (!entryId.isNullOrBlank()) photoDao.deleteForEntryId(entryId)
        if (filenames.isEmpty()) return
        val installId = try {
            InstallId.fromSettings(settingsStore.data.first())
        } catch (_: Throwable) {
            // If the install id cannot be read, the server delete is skipped; the local rows are
            // already gone.
            return
        }
        // Each filename is deleted on its own. A failure is logged and the loop goes on with the
        // next one.
        filenames.forEachIndexed { idx, fn ->
            try {
                // NS-IDs nur am ersten Filename mitschicken.
                val resp = proxyApi.deletePhoto(
                    url = PHOTOS_URL,
                    bearerToken = FEEDBACK_TOKEN,
                    photoId = fn,
                    installId = installId,
                    mealNsId = if (idx == 0) mealNsId else null,
                    mealNsUrl = if (idx == 0) mealNsUrl else null,
                )
                // The raw body is not read, only closed.
                resp.body()?.close()
                resp.errorBody()?.close()
                if (!resp.isSuccessful) {
                    logRepository?.warn("Photo", "deleteForMeal: server delete HTTP ${resp.code()} for $fn")
                }
            } catch (e: Throwable) {
                logRepository?.warn("Photo", "deleteForMeal: server delete failed for $fn: ${e.message}")
            }
        }
    }

    /**
     * Liest die komplette Filename-Liste eines Meals live vom Backend —
     * unabhängig davon, ob wir die Photo-URLs in der lokalen Cache schon
     * haben. Returnt leere Liste bei Fehler.
     */
    suspend fun fetchFilenamesByEid(entryId: String): List<String> {
        // A non-successful Retrofit response has a null body, so HTTP errors also yield an empty
        // list, without a log entry.
        if (entryId.isBlank()) return emptyList()
        val installId = InstallId.fromSettings(settingsStore.data.first())
        return try {
            val r = proxyApi.fetchPhotosByEid(
                url = PHOTOS_URL,
                bearerToken = FEEDBACK_TOKEN,
                eid = entryId,
                installId = installId,
                appVersion = AppVersion.current,
            )
            r.body()?.filenames.orEmpty().filter { it.isNotBlank() }
        } catch (t: Throwable) {
            logRepository?.warn("Photo", "fetchFilenamesByEid failed: ${t.message}")
            emptyList()
        }
    }

    /**
     * Convenience: returns a list of data-URLs for a carb cam meal.
     * Loads cached photos from the local DB or fetches them from the backend.
     */
    suspend fun loadPhotosForMeal(meal: CarbCamMeal, size: String? = "small"): List<String> {
        // Lokaler Photo-Cache first: wenn irgendein Foto in der DB liegt,
        // sofort anzeigen.
        val cached = loadLocal(meal.createdAtMs, meal.entryId)
        // Only entries starting with "data:" or "http" count. A cache holding nothing else falls
        // through to the server.
        val looksRealCached = cached.filter { it.isNotBlank() && (it.startsWith("data:") || it.startsWith("http")) }
        if (looksRealCached.isNotEmpty()) {
            return looksRealCached
        }
        // Server-Lookup ueberspringen, wenn wir die Mahlzeit kuerzlich als
        // "keine Fotos" gemeldet haben.
        val emptyAt = emptyPhotoCache[meal.createdAtMs]
        if (emptyAt != null && System.currentTimeMillis() - emptyAt < EMPTY_PHOTO_TTL_MS) {
            return emptyList()
        }
        // Server-Fallback, wenn lokal nichts im Cache. Hat die Mahlzeit keine
        // Filenames, aber eine entryId, fragen wir das Backend nach den Fotos
        // zu dieser entryId.
        val resolvedFilenames: List<String> = if (meal.photoFilenames.isEmpty() && !meal.entryId.isNullOrBlank()) {
            val installId = InstallId.fromSettings(settingsStore.data.first())
            try {
                val r = proxyApi.fetchPhotosByEid(
                    url = PHOTOS_URL,
                    bearerToken = FEEDBACK_TOKEN,
                    eid = meal.entryId!!,
                    installId = installId,
                    appVersion = AppVersion.current,
                )
                r.body()?.filenames.orEmpty()
                    .filter { it.isNotBlank() }
            } catch (t: Throwable) {
                logRepository?.warn("Photo", "fetchPhotosByEid failed: ${t.message}")
                emptyList()
            }
        } else {
            meal.photoFilenames
        }
        if (resolvedFilenames.isEmpty()) {
            emptyPhotoCache[meal.createdAtMs] = System.currentTimeMillis()
            return emptyList()
        }
        // Vollen resolvedFilenames-Snapshot loggen.
        logRepository?.info(
            "Photo",
            "loadPhotosForMeal: no local cache, fetching from server · tsKey=${meal.createdAtMs} entryId=${meal.entryId} filenames=$resolvedFilenames",
        )
        // Negative-Cache: bekannte 404-Filenames zaehlen; fetchPhotoRemote
        // ueberspringt sie ohne Netz-Request.
        val effectiveSize: String? = size
        // These are only counted here. fetchPhotoRemote skips them itself on the next line.
        var skippedFromDeadCache = resolvedFilenames.count { notFoundCache.isDead(it, effectiveSize) }
        val fetched = resolvedFilenames.mapNotNull { fetchPhotoRemote(it, effectiveSize) }
        // Results of 50 characters or fewer are dropped along with blank ones.
        var result = fetched.filter { it.isNotBlank() && it.length > 50 }
        // Nichts in der gewuenschten Groesse: nochmal ohne Groesse versuchen.
        if (result.isEmpty() && effectiveSize != null) {
            skippedFromDeadCache += resolvedFilenames.count { notFoundCache.isDead(it, null) }
            val fetchedFull = resolvedFilenames.mapNotNull { fetchPhotoRemote(it, null) }
            result = fetchedFull.filter { it.isNotBlank() && it.length > 50 }
        }
        if (skippedFromDeadCache > 0) {
            logRepository?.info(
                "Photo",
                "Photo-404-Cache: $skippedFromDeadCache Fetches uebersprungen",
            )
        }
        if (result.isEmpty()) {
            // Mahlzeit fuer EMPTY_PHOTO_TTL_MS als "keine Fotos am Server"
            // markieren, damit nicht sofort wieder das Netz gefragt wird.
            emptyPhotoCache[meal.createdAtMs] = System.currentTimeMillis()
            return result
        }
        // Erfolg → leere-Foto Markierung raus.
        emptyPhotoCache.remove(meal.createdAtMs)
        // A failed save is ignored; the fetched photos are still returned.
        try { saveLocal(meal.createdAtMs, meal.entryId, result) } catch (_: Throwable) {}
        return result
    }

    /**
     * A small JPEG of the first usable photo for a community share, as plain base64 (no "data:"
     * prefix), or null when there is no photo or it can't be read. Data URLs are decoded in place;
     * http(s) URLs are downloaded first. The thumbnail is at most [SHARE_THUMB_MAX_PX] on its
     * longer side.
     */
    suspend fun buildShareThumb(photos: List<String>): String? = withContext(Dispatchers.IO) {
        val src = photos.firstOrNull { it.startsWith("data:") || it.startsWith("http") }
            ?: return@withContext null
        val bytes: ByteArray? = try {
            if (src.startsWith("data:")) {
                val b64 = src.substringAfter("base64,", "")
                if (b64.isEmpty()) null else android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            } else {
                val request = okhttp3.Request.Builder().url(src).get().build()
                ApiClient.client.newCall(request).execute().use { r ->
                    if (r.isSuccessful) r.body?.bytes() else null
                }
            }
        } catch (e: Throwable) {
            logRepository?.warn("Photo", "buildShareThumb: reading the photo failed: ${e.message}")
            null
        }
        if (bytes == null || bytes.isEmpty()) return@withContext null
        val bitmap = runCatching { android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        if (bitmap == null) {
            logRepository?.warn("Photo", "buildShareThumb: photo could not be decoded (${bytes.size}b)")
            return@withContext null
        }
        ImageResize.fromBitmap(bitmap, maxDim = SHARE_THUMB_MAX_PX, jpegQuality = SHARE_THUMB_QUALITY).base64
    }

    companion object {
        private const val SHARE_THUMB_MAX_PX = 320
        private const val SHARE_THUMB_QUALITY = 70
        private const val APP_TIER = "free"
        /**
         * 6 * 60 * 60 * 1000 = 21_600_000 ms, that is six hours.
         */
        private const val EMPTY_PHOTO_TTL_MS: Long = 6L * 60L * 60L * 1000L
        private const val FEEDBACK_TOKEN = "YOUR_FEEDBACK_TOKEN"
        private const val PHOTOS_URL = "https://ns.example/de/carbcam-photos.html"
    }
}
