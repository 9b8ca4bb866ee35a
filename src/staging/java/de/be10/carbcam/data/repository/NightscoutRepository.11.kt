package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val settingsStore: SettingsStore,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {
    private val LOCAL_NS_URL: String

    suspend fun migrateLocalMealsToNs(): MigrationResult {
        val settings = settingsStore.data.first()
        // Early exits report zero migrated and zero failed with a reason code.
        if (!settings.isConfigured()) return MigrationResult(0, 0, "not_configured")
        // At most 1000 local meals are read per call; the rest wait for a later run.
        val locals = mealDao.recent(LOCAL_NS_URL, 1000)
        if (locals.isEmpty()) return MigrationResult(0, 0, "no_local_meals")

        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments"
        var migrated = 0
        var failed = 0

        // Each meal is posted in its own try, so one failure is counted and logged without
        // stopping the rest.
        locals.forEach { local ->
            try {
                // A post whose response has no identifier throws, so that meal counts as failed
                // and stays local.
                val newNsId = if (c.isV3) {
                    v3.postTreatment(
                        c.baseUrl,
                        c.accessToken,
                        "Note",
                        local.createdAtMs,
                        "de.be10.carbcam",
                        local.rawNotes,
                    ) ?: error("NS v3 POST ok aber kein identifier im Response")
                } else {
                    val v1Id = api.postTreatment(
                        v1u(c, url),
                        c.sha1,
                        TreatmentPost(
                            eventType = "Note",
                            created_at = isoFormat(local.createdAtMs),
                            enteredBy = "de.be10.carbcam",
                            notes = local.rawNotes,
                        ),
                    ).firstOrNull()?._id ?: error("NS POST ok aber keine _id im Response")
                    v1Id
                }
                val migratedEntity = local.copy(
                    nsId = newNsId,
                    nsUrl = c.baseUrl,
                    syncedAtMs = System.currentTimeMillis(),
                )
                // The copy is stored under its new nsId before the old row is deleted, so a
                // failure in between leaves the meal stored locally for a later run instead of
                // losing it.
                mealDao.upsertAll(listOf(migratedEntity))
                mealDao.deleteById(local.nsId)
                migrated++
            } catch (t: Throwable) {
                failed++
                logRepository.warn("NS: Migration", "fail localId=${local.nsId}: ${t.message}")
            }
        }
        logRepository.info("NS: Migration done", "migrated=$migrated failed=$failed total=${locals.size}")
        return MigrationResult(migrated, failed)
    }

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }
}
