package de.be10.carbcam.data.repository

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands meal data to other apps on the device: the diabetes apps that are installed, the system
 * share sheet, and the package installer for a downloaded app update.
 *
 * [scope] runs the update downloads; it is a parameter only so tests can run them in place.
 */
class BroadcastRepository(
    context: Context,
    private val logRepository: LogRepository,
    private val toastBus: ToastBus,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val context: Context = context.applicationContext ?: context

    /** An installed app that can take the carbs. [icon] is a short text symbol, or null. */
    data class Target(
        val id: String,
        val label: String,
        val packageName: String,
        val icon: String?,
    )

    private class KnownApp(val id: String, val label: String, val icon: String, val packages: List<String>)

    /**
     * The apps offered in the share sheet, in display order. Of several packages of one app the
     * first installed one is used.
     */
    private val knownApps = listOf(
        KnownApp(
            AAPS_ID, "AAPS", "\uD83D\uDC89",
            listOf(
                "info.nightscout.androidaps",
                "info.nightscout.aapspumpcontrol",
                "info.nightscout.aapsclient",
                "info.nightscout.aapsclient2",
            ),
        ),
        KnownApp("xdrip", "xDrip+", "\uD83D\uDCC8", listOf("com.eveningoutpost.dexdrip")),
        KnownApp("juggluco", "Juggluco", "\uD83E\uDE78", listOf("tk.glucodata")),
    )

    /** The known diabetes apps installed right now; empty when there are none. */
    fun availableTargets(): List<Target> {
        val pm = context.packageManager
        return knownApps.mapNotNull { app ->
            app.packages.firstOrNull { isInstalled(pm, it) }
                ?.let { pkg -> Target(app.id, app.label, pkg, app.icon) }
        }
    }

    /**
     * Sends the carbs to [target]. AAPS is only opened (the caller has put the number on the
     * clipboard); the other apps get the carbs as plain text when they take shared text, else
     * they are opened. Returns false when the app could not be started.
     */
    fun sendCarbsTo(target: Target, carbsG: Int, fatG: Int?, proteinG: Int?, fpeG: Int?): Boolean {
        val pm = context.packageManager
        val text = carbsText(carbsG, fatG, proteinG, fpeG)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(target.packageName)
        }
        val intent = when {
            target.id != AAPS_ID && share.resolveActivity(pm) != null -> share
            else -> pm.getLaunchIntentForPackage(target.packageName)
        }
        if (intent == null) {
            logRepository.warn("Share: App nicht startbar", "target=${target.id} pkg=${target.packageName}")
            return false
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(intent, "Share: ${target.id}", "pkg=${target.packageName} carbs=${carbsG}g action=${intent.action}")
    }

    /** Opens the system share sheet with the plain text "<carbs>g KH". */
    fun shareCarbsViaSystem(carbsG: Int): Boolean {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${carbsG}g KH")
        }
        val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(chooser, "Share: System", "carbs=${carbsG}g")
    }

    private val runningDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Downloads the APK at [url] into the cache as [filename] and then opens the package installer
     * on it through the FileProvider. Returns at once: true when the download was started (or one
     * for the same file is still running), false when [url] is no http(s) URL. A failed download
     * is reported through the toast bus.
     */
    fun installApk(url: String, filename: String): Boolean {
        val httpUrl = url.trim().toHttpUrlOrNull()
        if (httpUrl == null) {
            logRepository.warn("Update: ungültige APK-URL", url)
            return false
        }
        val name = safeApkName(filename)
        if (!runningDownloads.add(name)) {
            logRepository.info("Update: Download läuft bereits", name)
            return true
        }
        logRepository.info("Update: APK-Download gestartet", "url=$httpUrl file=$name")
        scope.launch {
            try {
                val apk = download(httpUrl.toString(), name)
                openInstaller(apk)
            } catch (e: Exception) {
                logRepository.error("Update: APK-Download fehlgeschlagen", "url=$httpUrl err=${e.message}")
                toastBus.err(I18n.updateDownloadFailedToast(e.message ?: e.javaClass.simpleName))
            } finally {
                runningDownloads.remove(name)
            }
        }
        return true
    }

    /** Blocking; writes to a ".part" file first so the installer never sees a partial APK. */
    private fun download(url: String, name: String): File {
        val dir = File(context.cacheDir, UPDATE_DIR).apply { mkdirs() }
        val target = File(dir, name)
        val part = File(dir, "$name.part")
        val client = ApiClient.client.newBuilder()
            .readTimeout(5, java.util.concurrent.TimeUnit.MINUTES)
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("empty response")
            body.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        }
        // An APK is a zip file; anything else (an error page, say) must not reach the installer.
        val magic = part.inputStream().use { s -> ByteArray(4).also { s.read(it) } }
        if (part.length() < 4 || magic[0] != 'P'.code.toByte() || magic[1] != 'K'.code.toByte()) {
            part.delete()
            throw IOException("not an APK")
        }
        target.delete()
        if (!part.renameTo(target)) throw IOException("rename failed")
        logRepository.info("Update: APK geladen", "file=$name bytes=${target.length()}")
        return target
    }

    private fun openInstaller(apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}$AUTHORITY_SUFFIX", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!start(intent, "Update: Installer", "uri=$uri")) {
            toastBus.err(I18n.updateDownloadFailedToast("no installer"))
        }
    }

    private fun start(intent: Intent, what: String, detail: String): Boolean = try {
        context.startActivity(intent)
        logRepository.info("$what gestartet", detail)
        true
    } catch (e: ActivityNotFoundException) {
        logRepository.warn("$what: keine Activity", detail)
        false
    } catch (e: SecurityException) {
        logRepository.warn("$what: SecurityException", "$detail msg=${e.message}")
        false
    }

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean =
        try { pm.getPackageInfo(pkg, 0); true } catch (_: PackageManager.NameNotFoundException) { false }

    internal companion object {
        const val AAPS_ID = "aaps"
        const val UPDATE_DIR = "updates"
        const val AUTHORITY_SUFFIX = ".fileprovider"
        const val APK_MIME = "application/vnd.android.package-archive"

        /** "45g KH", with the fat, protein and FPE grams appended when given. */
        fun carbsText(carbsG: Int, fatG: Int?, proteinG: Int?, fpeG: Int?): String = buildList {
            add("${carbsG}g KH")
            fatG?.let { add("${it}g Fett") }
            proteinG?.let { add("${it}g Eiweiß") }
            fpeG?.let { add("${it}g FPE") }
        }.joinToString(", ")

        /** Keeps only the last path segment's safe characters and makes sure it ends in ".apk". */
        fun safeApkName(filename: String): String {
            val base = filename.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trimStart('.').ifBlank { "update" }
            return if (base.endsWith(".apk", ignoreCase = true)) base else "$base.apk"
        }
    }
}
