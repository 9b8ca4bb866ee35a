package de.be10.carbcam.data.repository

import android.content.Context
import android.content.SharedPreferences
import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.shared.api.StatusMessage
import de.be10.carbcam.shared.api.UpdateInfo
import de.be10.carbcam.shared.util.SharedPackCatalog
import de.be10.carbcam.shared.util.SharedVersionCompare
import de.be10.carbcam.util.AppVersion

/**
 * Update-Check gegen getupdate.html über den Proxy.
 *
 * Bei Fehler: leise ignorieren – kein User-sichtbarer Fehler.
 */
class UpdateRepository(
    private val context: Context,
    private val proxyApi: CarbCamProxyApi,
    private val logRepository: LogRepository? = null, // Optioneel loggen als parameter
) {

    companion object {
        private const val UPDATE_URL = "https://ns.updates.example/de/getupdate.html"
        private const val STATUS_URL_PREFIX = "https://ns.statushost.example/"
        private const val STATUS_FILE = "carbcam-status.json"
        /** Keys in the caller's "carbcam_status" preferences. */
        const val PREF_STATUS_LAST_MODIFIED = "status_last_modified"
        const val PREF_DISMISSED_STATUS_ID = "dismissed_status_id"
    }

    /** The message last fetched, handed back again when a poll fails. */
    @Volatile private var lastStatus: StatusMessage? = null

    /**
     * Fetches the server status message for [lang] ("de", "en", …) from
     * `https://ns.statushost.example/<lang>/carbcam-status.json` (no token, no headers).
     *
     * Returns the message to show, or null when there is none: the status is inactive or blank,
     * or its id is the one the user dismissed ([PREF_DISMISSED_STATUS_ID] in [prefs]). The
     * response's `Last-Modified` is kept in [prefs] under [PREF_STATUS_LAST_MODIFIED]. A failed
     * poll (network error or non-2xx) changes nothing and returns the previous result, so one bad
     * poll doesn't make a shown banner flicker away.
     */
    suspend fun fetchStatusMessage(lang: String, prefs: SharedPreferences): StatusMessage? {
        val safeLang = lang.trim().lowercase().takeIf { it.matches(Regex("[a-z]{2}")) } ?: "de"
        val url = "$STATUS_URL_PREFIX$safeLang/$STATUS_FILE"
        val response = try {
            proxyApi.getStatusMessage(url)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            logRepository?.warn("Status-Abruf fehlgeschlagen", "lang=$safeLang error=${e.message}")
            return lastStatus
        }
        if (!response.isSuccessful) {
            logRepository?.warn("Status-Abruf fehlgeschlagen", "lang=$safeLang HTTP ${response.code()}")
            return lastStatus
        }
        response.headers()["Last-Modified"]?.let { lm ->
            prefs.edit().putString(PREF_STATUS_LAST_MODIFIED, lm).apply()
        }
        val body = response.body()
        val shown = when {
            body == null || !body.active || body.message.isNullOrBlank() -> null
            body.id != null && prefs.getString(PREF_DISMISSED_STATUS_ID, null) == body.id -> null
            else -> body
        }
        lastStatus = shown
        return shown
    }

    /**
     * When both version lookups fail, the last fallback ends in "-debug", so betaChannelOrNull()
     * then returns "beta".
     */
    private fun runtimeVersionName(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull()
            ?: AppVersion.current
            ?: "5.3.44-debug"

    /** Beta-Kanal ist nur in der Debug-Build aktiv; Release-User bekommen nie Beta-Updates. */
    private fun betaChannelOrNull(): String? =
        if (runtimeVersionName().endsWith("-debug")) "beta" else null

    /**
     * Prüft auf Updates über den Proxy.
     * @return UpdateInfo wenn eine neuere Version verfügbar ist, sonst null.
     */
    suspend fun checkForUpdate(): UpdateInfo? {
        val installed = runtimeVersionName()
        val response = runCatching {
            proxyApi.checkUpdate(
                url = UPDATE_URL,
                version = installed.removeSuffix("-debug"),
                variant = "kotlin",
                channel = betaChannelOrNull(),
            )
        }.onFailure { error ->
            logRepository?.warn(
                "Update-Check fehlgeschlagen",
                "installed=$installed error=${error.message}"
            )
        }.getOrNull() ?: return null

        // Only thrown exceptions are logged; an unsuccessful HTTP status returns null without a
        // log entry.
        if (!response.isSuccessful) return null
        val info = response.body() ?: return null
        // Server pack tiers are applied before the version comparison, so they take effect even
        // when no newer version is reported.
        applyServerPackTiers(info)

        val latest = info.version?.takeIf { it.isNotBlank() } ?: return null
        return if (SharedVersionCompare.isNewer(latest, installed)) info else null
    }

    private fun applyServerPackTiers(info: UpdateInfo) {
        // Tier and credit values are paired by index; both arrays come from the same list, so
        // their lengths always match.
        val tiers = info.pack_tiers.orEmpty()
        // A missing or empty tier list leaves SharedPackCatalog unchanged.
        if (tiers.isEmpty()) return
        SharedPackCatalog.applyServerTiers(
            tiers.map { it.tier }.toIntArray(),
            tiers.map { it.credits }.toIntArray(),
        )
    }

    data class ForceUpdateInfo(
        val installedVersion: String,
        val minVersion: String,
        val latestVersion: String?,
        val downloadUrl: String? = null,
    )

    suspend fun checkForceUpdate(): ForceUpdateInfo? {
        val installed = runtimeVersionName().removeSuffix("-debug")
        /**
         * For a blank, "dev" or "unknown" version, no request is sent and no tiers are applied.
         */
        if (installed.isBlank() || installed == "dev" || installed == "unknown") return null

        val response = runCatching {
            proxyApi.checkUpdate(
                url = UPDATE_URL,
                version = installed,
                variant = "kotlin",
                channel = betaChannelOrNull(),
            )
        }.onFailure { error ->
            logRepository?.warn("Force-Update-Check fehlgeschlagen", "installed=$installed error=${error.message}")
        }.getOrNull() ?: return null

        if (!response.isSuccessful) return null
        val info = response.body() ?: return null
        applyServerPackTiers(info)
        // Android-spezifische Mindestversion hat Vorrang vor der allgemeinen
        val minV = info.min_version_android?.takeIf { it.isNotBlank() }
            ?: info.min_version?.takeIf { it.isNotBlank() }
            ?: return null
        /**
         * An update is forced only when isNewer reports minV as newer than installed.
         */
        if (SharedVersionCompare.isNewer(minV, installed)) {
            return ForceUpdateInfo(
                installedVersion = installed,
                minVersion = minV,
                latestVersion = info.version?.takeIf { it.isNotBlank() },
                downloadUrl = info.url?.takeIf { it.isNotBlank() },
            )
        }
        return null
    }

    // Force update check ohne min-version beperking -> altijd de nieuwste versie
    suspend fun forceCheckUpdate(): UpdateInfo? {
        val installed = runtimeVersionName()
        val response = runCatching {
            proxyApi.checkUpdate(
                url = UPDATE_URL,
                version = installed.removeSuffix("-debug"),
                variant = "kotlin",
                channel = betaChannelOrNull(),
            )
        }.onFailure { error ->
            logRepository?.warn("Update-ForceCheck fehlgeschlagen", "installed=$installed error=${error.message}")
        }.getOrNull() ?: return null

        if (!response.isSuccessful) return null
        // The response is returned regardless of how its version compares to installed; only a
        // missing or blank version yields null.
        val info = response.body() ?: return null
        // Altijd terugkeren, ook als er geen nieuwere direct lijkt (we willen altijd de laatste)
        return if (!info.version.isNullOrBlank()) info else null
    }
}
