/*
 * Fetches this install's referral code status and submits a referral code claim through the proxy
 * API, publishing the results as state flows. Each call reads the current settings once to derive
 * the install id and sends it with the shared token. Any failure, including a failed check, ends
 * up in the returned Result instead of being thrown. Logging goes through the optional log
 * repository and is skipped when it is null.
 */
package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.ReferralClaimRequest
import de.be10.carbcam.shared.api.ReferralClaimResponse
import de.be10.carbcam.shared.api.ReferralCodeResponse
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Empfehlungs-Code-Status + -Anmeldung.
 *
 * Haelt den zuletzt geholten Code-Status und ob der eigene Claim erfolgreich war.
 */
class ReferralRepository(
    private val settingsStore: SettingsStore,
    private val proxyApi: CarbCamProxyApi,
    private val logRepository: LogRepository? = null
) {

    companion object {
        const val TOKEN = "YOUR_FEEDBACK_TOKEN"
    }

    /**
     * Holds a default-constructed response until the first successful refresh, so collectors see
     * that default before then.
     */
    private val _status = MutableStateFlow(ReferralCodeResponse())
    val status: StateFlow<ReferralCodeResponse> = _status

    /**
     * Only claimCode sets this, and only to true; nothing here resets it.
     */
    private val _hasClaimedOwn = MutableStateFlow(false)
    val hasClaimedOwn: StateFlow<Boolean> = _hasClaimedOwn

    /** Holt aktuelle Code-Daten. */
    suspend fun refreshStatus(): Result<ReferralCodeResponse> = runCatching {
        val s = settingsStore.data.first()
        val install = InstallId.fromSettings(s)
        val url = "https://proxy.example/de/carbcam-referral-code.html"
        logRepository?.info("Referral", "fetchCode start install='$install' url='$url'")
        val resp = proxyApi.getReferralCode(url, TOKEN, install)
        val body = resp.body()
        // A non-2xx code and a missing body both fail this check. The lambda logs the first 200
        // characters of the error body, and runCatching turns the IllegalStateException into
        // Result.failure, so _status keeps its previous value.
        check(resp.isSuccessful && body != null) {
            val eb = resp.errorBody()?.string().orEmpty()
            logRepository?.warn("Referral", "fetchCode HTTP ${resp.code()} body='${eb.take(200)}'")
            "HTTP ${resp.code()}: $eb"
        }
        logRepository?.info("Referral",
            "fetchCode OK code='${body.code}' activated=${body.total_activated} credits=${body.earned_credits}")
        _status.value = body
        body
    }

    /**
     * Empfehlungs-Code anmelden. Nach Entfernen aller Nicht-Buchstaben/-Ziffern muss der
     * Code genau 6 Zeichen lang sein.
     *
     * @return [ReferralClaimResponse]; Status: created / already_pending / already_activated
     */
    suspend fun claimCode(code: String): Result<ReferralClaimResponse> = runCatching {
        // For example, "ab-12 c3" becomes "AB-12 C3" and then "AB12C3", which has length 6 and
        // passes. "AB12C" fails with "invalid_code" before any settings read or network call.
        val clean = code.uppercase().filter { it.isLetterOrDigit() }
        require(clean.length == 6) { "invalid_code" }
        val s = settingsStore.data.first()
        val install = InstallId.fromSettings(s)
        val url = "https://proxy.example/de/carbcam-referral-claim.html"
        logRepository?.info("Referral", "claim start install='$install' code='$clean'")
        val resp = proxyApi.claimReferralCode(
            url,
            TOKEN,
            install,
            request = ReferralClaimRequest(clean)
        )
        val body = resp.body()
        // Unlike refreshStatus, only a null body fails here, so a non-2xx response that still has
        // a parsed body goes on to the status check.
        check(body != null) {
            val eb = resp.errorBody()?.string()?.take(200)
            logRepository?.warn("Referral", "claim HTTP ${resp.code()} err='$eb'")
            "HTTP ${resp.code()}"
        }
        logRepository?.info("Referral", "claim result status='${body.status}'")
        // status: created / already_pending / already_activated → Referral gespeichert
        if (body.status in setOf("created", "already_pending", "already_activated")) {
            _hasClaimedOwn.value = true
        }
        body
    }
}
