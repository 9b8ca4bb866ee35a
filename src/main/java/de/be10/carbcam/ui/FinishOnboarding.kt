/*
 * Writes both consent choices and the done flag in one settings update, then applies the analytics
 * choice at runtime and logs both values.
 */
package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.CarbCamAnalytics

/**
 * Onboarding abschließen: Consent + Standortfreigabe persistieren,
 * onboardingDone setzen, Analytics-Consent synchron halten.
 */
suspend fun finishOnboarding(app: CarbCamApp, analyticsConsent: Boolean, saveLocation: Boolean) {
    app.container.settingsStore.update {
        it.copy(
            analyticsConsent = analyticsConsent,
            saveLocation = saveLocation,
            onboardingDone = true
        )
    }
    // This runs only after the settings update returns, so the analytics switch stays unchanged if
    // persisting throws.
    CarbCamAnalytics.setConsent(analyticsConsent)
    app.container.logRepository.info(
        "Onboarding abgeschlossen",
        "analyticsConsent=" + analyticsConsent + " saveLocation=" + saveLocation
    )
}
