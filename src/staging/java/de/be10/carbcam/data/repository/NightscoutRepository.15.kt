package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.CarbCamProxyApi
import de.be10.carbcam.data.api.MealJournalPostBody
import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.InstallId
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val logRepository: LogRepository,
    private val proxyApi: CarbCamProxyApi? = null,
    private val v3: NightscoutV3Gateway,
) {

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    // sends DELETE for a Nightscout treatment ID (local IDs are skipped); on success removes
    // the Room entry and reports the deletion to the meal journal
    suspend fun pushPendingSoftDelete(nsId: String) {
        // Local IDs never reached Nightscout, so no request is sent and the Room entry is left as
        // it is.
        if (SharedLocalMealId.isLocalId(nsId)) return
        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments/$nsId"
        logRepository.info("NS: DELETE → (bg)", if (c.isV3) "v3 id=${nsId.take(12)}" else url)
        // Both API paths share one result, so the success and failure handling below covers v1 and
        // v3 alike.
        val result = runCatching {
            if (c.isV3) {
                v3.deleteTreatment(c.baseUrl, c.accessToken, nsId)
            } else {
                api.deleteTreatment(v1u(c, url), c.sha1)
            }
        }
        if (result.isSuccess) {
            logRepository.info("NS: DELETE ✓ (bg)", "id=${nsId.take(8)}")
            // The Room entry is removed only after the server confirmed the delete; on failure it
            // stays.
            mealDao.deleteById(nsId)
            // Runs after the local delete; its own failures are caught inside, so they never undo
            // it.
            postMealJournalDelete(c.baseUrl, nsId)
        } else {
            // Failures are only logged, never rethrown, so callers never see an exception here.
            result.exceptionOrNull()?.let {
                logRepository.warn("NS: DELETE FAIL (bg)", "id=${nsId.take(8)} err=${it.message}")
            }
        }
    }

    // reports a deleted treatment to the meal-journal proxy, if one is configured
    private suspend fun postMealJournalDelete(baseUrl: String, nsId: String) {
        val journalApi = proxyApi ?: return
        // Errors from reading settings or the POST are logged instead of thrown.
        runCatching {
            val installId = InstallId.fromSettings(settingsStore.data.first())
            val response = journalApi.postMealJournal(
                "https://meal-journal.example/de/carbcam-meal-journal.html",
                "YOUR_MEAL_JOURNAL_TOKEN",
                installId,
                AppVersion.current,
                MealJournalPostBody(
                    baseUrl,
                    nsId,
                    "deleted",
                    System.currentTimeMillis(),
                ),
            )
            if (response.isSuccessful) {
                logRepository.info("NS: meal-journal POST", "deleted id=${nsId.take(8)}")
            } else {
                logRepository.warn("NS: meal-journal POST", "http=${response.code()} id=${nsId.take(8)}")
            }
        }.onFailure { e ->
            logRepository.warn("NS: meal-journal POST fail", e.message?.take(80).orEmpty())
        }
    }
}
