/*
 * Migrates local meals to Nightscout when settings switch from unconfigured to configured, logs
 * the counts, and shows a toast if any meal migrated.
 */
package de.be10.carbcam

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Nightscout-Migration:
 * Wechselt die Konfiguration von nicht konfiguriert auf konfiguriert, werden nach 2s
 * Verzögerung die lokalen Mahlzeiten nach Nightscout übertragen.
 */
internal class NightscoutMigrationCollector(
    private val app: CarbCamApp,
) : FlowCollector<CarbCamSettings> {
    /**
     * Null before the first emission, so settings that are already configured at start do not
     * trigger a migration.
     */
    private var wasConfigured: Boolean? = null

    override suspend fun emit(value: CarbCamSettings) {
        if (wasConfigured == false && value.isConfigured()) {
            delay(2000)
            val result = app.container.nightscoutRepository.migrateLocalMealsToNs()
            app.container.logRepository.info(
                "NS-Migration triggered",
                "migrated=${result.migrated} failed=${result.failed} skipped=${result.skipped ?: "-"}",
            )
            if (result.migrated > 0) {
                app.container.toastBus.show(
                    "ok",
                    I18n.nsMigrationDoneToast(result.migrated),
                )
            }
        }
        // Set after any migration, so repeated configured values do not trigger it again until the
        // state becomes unconfigured.
        wasConfigured = value.isConfigured()
    }
}
