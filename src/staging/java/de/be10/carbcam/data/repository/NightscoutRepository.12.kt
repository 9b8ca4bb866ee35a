package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.api.TreatmentPut
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway
) {

    /**
     * Posts a test note to NS and deletes it again. Returns false if the note could not be written.
     */
    suspend fun testWrite(): Boolean {
        val s = credentials()
        val ts = System.currentTimeMillis()
        val msg = "carbcam-connection-test (auto-delete)"
        // A missing id, such as an empty v1 response, counts as a failed write just like an
        // exception.
        val id = try {
            if (s.isV3) {
                v3.postTreatment(
                    baseUrl = s.baseUrl,
                    accessToken = s.accessToken,
                    eventType = "Note",
                    createdAtMs = ts,
                    enteredBy = "de.be10.carbcam",
                    notes = msg
                )
            } else {
                val body = TreatmentPost(
                    eventType = "Note",
                    created_at = isoFormat(ts),
                    enteredBy = "de.be10.carbcam",
                    notes = msg
                )
                val created = api.postTreatment(v1u(s, "${s.baseUrl}/api/v1/treatments"), s.sha1, body)
                created.firstOrNull()?.get_id()
            } ?: return false
        } catch (t: Throwable) {
            // The error text is cut to 120 characters to keep log entries short.
            logRepository.error("NS: testWrite FAIL", "${if (s.isV3) "v3" else "v1"} Schreibtest fehlgeschlagen (Schreibrecht?) err=${t.message?.take(120)}")
            return false
        }
        // Cleanup is best effort. The write already succeeded, so a failed delete still returns
        // true and can leave the test note on the server.
        runCatching {
            if (s.isV3) {
                v3.deleteTreatment(s.baseUrl, s.accessToken, id)
            } else {
                api.deleteTreatment(v1u(s, "${s.baseUrl}/api/v1/treatments/$id"), s.sha1)
            }
        }
        return true
    }

    /**
     * Updates the note in the local database and tries to mirror the change to NS. Returns the
     * NS id (always the same id is kept). Local-only ids and an unconfigured NS are skipped server-side.
     */
    suspend fun updateMealNote(nsId: String, createdAtMs: Long, newRawNotes: String): String {
        val s = settingsStore.data.first()
        // The local edit is saved first and its failure is ignored, so the server update is still
        // attempted.
        runCatching { mealDao.updateRawNotes(nsId, newRawNotes) }
        // Local-only ids have no server record, so only the local copy changes.
        if (!s.isConfigured() || SharedLocalMealId.isLocalId(nsId)) return nsId
        val creds = credentials()
        // Server errors are not caught here and reach the caller, after the local change is
        // already stored.
        if (creds.isV3) {
            v3.putTreatment(
                baseUrl = creds.baseUrl,
                accessToken = creds.accessToken,
                identifier = nsId,
                eventType = "Note",
                createdAtMs = createdAtMs,
                enteredBy = "de.be10.carbcam",
                notes = newRawNotes
            )
        } else {
            val body = TreatmentPut(
                identifier = nsId,
                eventType = "Note",
                created_at = isoFormat(createdAtMs),
                enteredBy = "de.be10.carbcam",
                notes = newRawNotes
            )
            api.putTreatment(v1u(creds, "${creds.baseUrl}/api/v1/treatments/"), creds.sha1, body)
        }
        return nsId
    }

    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }
}
