package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.NsTombstoneDao
import de.be10.carbcam.data.db.SeriesCacheDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedCrypto
import de.be10.carbcam.shared.util.SharedGlycemicInsights
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val tombstoneDao: NsTombstoneDao,
    private val seriesCacheDao: SeriesCacheDao? = null,
    private val logRepository: LogRepository = LogRepository(),
    private val proxyApi: CarbCamProxyApi? = null,
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)
        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    // Pro-Sitzung gecachte API-Secret-Variante einer v1-Instanz: "token" = per
    // NS-Token, "secret" = per SHA-1-Header. Eine abgelehnte Auth (401/403)
    // wird damit genau EINMAL je (URL, Secret) ermittelt statt bei jedem Abruf neu.
    private val v1AuthModeCache = mutableMapOf<String, String>()
    private val v1AuthLock = Any()

    // Zugriff auf die v3-API.
    private val v3 = NightscoutV3Gateway(api, logRepository)
    // Letzter bekannter Journal-Zeitstempel je API-URL.
    private val lastJournalTsByUrl = mutableMapOf<String, Long>()
    private val journalLock = Any()

    private val LOCAL_NS_URL = "local://carbcam"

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
        val s = settingsStore.getData().first()
        require(s.isConfigured) { "NS nicht konfiguriert (URL, API-Secret oder Token fehlt)" }
        // Version MUSS kanonisch sein ("v3", nicht das rohe "api/v3" aus alten
        // Installationen).
        val apiVersion = SharedNsApi.normalizeVersion(s.nsApiVersion)
        val effUrl = s.effectiveUrl.trimEnd(*charArrayOf())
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
        val effUrl = url.trimEnd(*charArrayOf())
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
}
