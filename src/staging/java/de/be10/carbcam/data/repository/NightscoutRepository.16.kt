package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.NsTombstoneDao
import de.be10.carbcam.data.db.NsTombstoneEntity
import de.be10.carbcam.shared.api.CarbCamMeal
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.SharedNsApi
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs

class NightscoutRepository(
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val tombstoneDao: NsTombstoneDao,
    private val logRepository: LogRepository,
) {
    private data class Credentials(
        val baseUrl: String,
        val sha1: String,
        val apiVersion: String = "v1",
        val accessToken: String = "",
        val authToken: String? = null,
    ) {
        val isV3: Boolean
            get() = SharedNsApi.isV3(apiVersion)
    }

    private val v3 = NightscoutV3Gateway(logRepository)

    suspend fun deleteTreatmentById(nsId: String) {
        // Pending-lokale Mahlzeiten haben noch keine NS-Treatment-ID: nicht gegen NS rufen,
        // sondern nur lokal löschen. Ganz ohne NS-Sync -> keine Tombstone.
        if (SharedLocalMealId.isLocalId(nsId)) {
            mealDao.deleteById(nsId)
            return
        }
        val creds = credentials()
        val url = "${creds.baseUrl}/api/v1/treatments/$nsId"
        // For v3 only a 12-character ID prefix is logged, not the full URL.
        val target = if (creds.isV3) "v3 id=${nsId.take(12)}" else url
        logRepository.info("NS: DELETE →", target)
        try {
            if (creds.isV3) {
                v3.deleteTreatment(creds.baseUrl, creds.accessToken, nsId)
            } else {
                api.deleteTreatment(v1u(creds, url), creds.sha1)
            }
        } catch (e: Throwable) {
            logRepository.error("NS: DELETE FAIL", "id=${nsId.take(8)} err=${e.message}")
            throw e
        }
        logRepository.info("NS: DELETE ✓", "id=${nsId.take(8)}")
        // Local deletion happens only after the remote delete succeeded; on failure the exception
        // is rethrown above, so the meal row stays and can be retried.
        mealDao.deleteById(nsId)
        // Tombstone für das gelöschte Treatment merken; ein Fehler hier wird nur geloggt.
        try {
            // The tombstone is keyed by base URL and ID, so an ID deleted on one Nightscout server
            // is not marked as gone for another.
            tombstoneDao.insert(
                NsTombstoneEntity(
                    creds.baseUrl,
                    nsId,
                    System.currentTimeMillis(),
                ),
            )
        } catch (e: Throwable) {
            logRepository.warn("NS: tombstone insert fail", e.message.orEmpty())
        }
    }

    /**
     * Bulk-Delete der CarbCam-Treatments auf NS (optional nur "älter als"). Ruft
     * [deleteTreatmentById] sequentiell für jeden Eintrag auf. Returnt die Liste der
     * tatsächlich gelöschten [CarbCamMeal]-Objekte; ein fehlgeschlagener Eintrag bricht
     * die Bulk-Aktion nicht ab.
     *
     * [olderThanMs] begrenzt das Löschen auf Einträge deren createdAtMs VOR dem
     * angegebenen Zeitpunkt liegt. `null` = alle geladenen Einträge.
     *
     * [onProgress] wird nach jedem Delete-Versuch aufgerufen (1-basiert, mit Gesamtzahl).
     */
    suspend fun bulkDeleteTreatments(
        olderThanMs: Long? = null,
        onProgress: ((deleted: Int, total: Int) -> Unit)? = null,
    ): List<CarbCamMeal> {
        // Only the meals returned by loadMeals(500) are candidates, and a meal exactly at
        // olderThanMs is kept.
        val meals = loadMeals(500).let { all ->
            if (olderThanMs != null) all.filter { it.createdAtMs < olderThanMs } else all
        }
        // No candidates means no progress callback at all.
        if (meals.isEmpty()) return emptyList()
        val deleted = mutableListOf<CarbCamMeal>()
        // Each delete fails on its own without stopping the loop; progress is reported after every
        // attempt, successful or not, so the last call always reports total of total.
        meals.forEachIndexed { idx, meal ->
            runCatching { deleteTreatmentById(meal.nsId) }
                .onSuccess { deleted += meal }
            onProgress?.invoke(idx + 1, meals.size)
        }
        return deleted
    }

    data class MigrationResult(
        val migrated: Int,
        val failed: Int,
        val skipped: String? = null,
    )

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String?): Long? = parseNsIsoToMs(iso)
    }
}
