package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.NsProfile
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.toSharedNsProfile
import de.be10.carbcam.shared.util.SharedSettingsLogic
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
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
        if (!s.isConfigured) return null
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
}
