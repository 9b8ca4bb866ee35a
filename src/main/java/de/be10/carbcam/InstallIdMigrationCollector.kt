package de.be10.carbcam

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Prüft und migriert die Install-ID bei jeder Änderung; Fehler werden ignoriert. */
internal class InstallIdMigrationCollector(
    private val scope: CoroutineScope,
    private val app: CarbCamApp,
) : FlowCollector<Pair<String, Boolean>> {
    /**
     * The emitted pair is ignored; any URL or Nightscout change just triggers the check.
     */
    override suspend fun emit(value: Pair<String, Boolean>) {
        runCatching { app.container.subscriptionRepository.checkAndMigrateInstallId() }
    }
}
