package de.be10.carbcam.ui.components

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.CarbCamAnalytics

/**
 * Loest einen Freunde-Werben-Code ein. Fehler werden bewusst stillschweigend
 * verschluckt — der Aufrufer erfaehrt nichts ueber den Ausgang.
 *
 * Loggt [CarbCamAnalytics.logReferralRedeemed] nur dann, wenn das Backend
 * `status = "created"` meldet.
 */
suspend fun claimReferralCode(
    app: CarbCamApp,
    referralCode: String,
) {
    // Two layers: thrown exceptions become null, and a failed Result becomes null. Both give
    // false, so no event is logged.
    val firstReferrerAttributed = runCatching {
        app.container.referralRepository.claimCode(referralCode)
    }.getOrNull()?.getOrNull()?.status == "created"
    if (firstReferrerAttributed) CarbCamAnalytics.logReferralRedeemed()
}
