package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp

/**
 * Nightscout einrichten.
 * Persistiert nsUrl + useTenBe (+ subdomain/Port bzw. Token als apiSecret), setzt `nsSetupShown`=true
 * und prüft anschließend die Install-ID-Migration.
 */
suspend fun setupNightscout(
    app: CarbCamApp,
    useTenBe: Boolean,
    subdomain: String,
    subdomainPort: String,
    customNsUrl: String,
    customNsToken: String
) {
    app.container.settingsStore.update {
        // With useTenBe the stored nsUrl stays and subdomain/port are replaced; otherwise the
        // custom URL replaces nsUrl and subdomain/port stay. The token is always overwritten.
        it.copy(
            useTenBe = useTenBe,
            nsUrl = if (useTenBe) it.nsUrl else customNsUrl,
            subdomain = if (useTenBe) subdomain else it.subdomain,
            subdomainPort = if (useTenBe) subdomainPort else it.subdomainPort,
            apiSecret = customNsToken,
            useNightscout = true,
            nsSetupShown = true
        )
    }
    app.container.logRepository.info("NS: Setup abgeschlossen (useTenBe=" + useTenBe + ")")
    // Migration errors are swallowed, so setup stays marked done.
    try {
        app.container.subscriptionRepository.checkAndMigrateInstallId()
    } catch (t: Throwable) {
        // Fehler wird ignoriert
    }
}
