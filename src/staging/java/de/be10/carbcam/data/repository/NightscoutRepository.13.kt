package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPut
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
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
    private val v3: NightscoutV3Gateway,
) {
    companion object {
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    /**
     * Best-effort PUT der Treatment.notes an Nightscout im Hintergrund.
     *
     * Verhalten:
     *  - skipped silent wenn NS nicht konfiguriert (kein Spam im Log).
     *  - skipped wenn nsId eine lokale ID ist.
     *  - bei Erfolg: dirty=false in DB setzen.
     *  - bei Fehler: dirty bleibt unveraendert, Warnung ins Log, Rueckgabe false.
     */
    suspend fun pushNoteUpdateToNs(
        nsId: String,
        createdAtMs: Long,
        newRawNotes: String,
    ): Boolean {
        val s = settingsStore.data.first()
        // An unconfigured Nightscout counts as success, so callers see nothing to retry; the dirty
        // flag is left as it is.
        if (!s.isConfigured()) return true // bewusst skipped, kein Fehler
        // Local IDs never exist on the server, so no PUT is sent and true is returned without
        // touching the dirty flag.
        if (SharedLocalMealId.isLocalId(nsId)) return true // synthetisch / unbekannt
        val c = credentials()
        return try {
            // v3 takes the epoch milliseconds directly, while v1 needs an ISO string and the
            // hashed secret.
            if (c.isV3) {
                v3.putTreatment(
                    nsBaseUrl = c.baseUrl,
                    accessToken = c.accessToken,
                    identifier = nsId,
                    eventType = "Note",
                    createdAtMs = createdAtMs,
                    enteredBy = "de.be10.carbcam",
                    notes = newRawNotes,
                )
            } else {
                api.putTreatment(
                    url = v1u(c, "${c.baseUrl}/api/v1/treatments/"),
                    secret = c.sha1,
                    body = TreatmentPut(
                        identifier = nsId,
                        eventType = "Note",
                        createdAt = isoFormat(createdAtMs),
                        enteredBy = "de.be10.carbcam",
                        notes = newRawNotes,
                    ),
                )
            }
            // The dirty flag is cleared only after the PUT returned without throwing; on failure
            // it stays set.
            mealDao.setDirty(nsId, false)
            // Only the first 8 characters of the ID are logged.
            logRepository.info("NS: PUT OK (bg)", "id=${nsId.take(8)}")
            true
        } catch (e: Throwable) {
            // Nie propagieren: loggen und false liefern.
            logRepository.warn(
                "NS: PUT FAIL (bg)",
                "id=${nsId.take(8)} err=${e.message}",
            )
            false
        }
    }

    /** Offline-first: saves the entry locally and logs where it went (URL + localId). */
    suspend fun saveLocalDirty(createdAtMs: Long, notes: String, entryId: String): String {
        val s = settingsStore.data.first()
        // Both the toggle and the server settings must be set, a different check than the
        // isConfigured() gate in pushNoteUpdateToNs.
        val isNs = s.useNightscout && s.isNsConfigured()
        // This URL is stored as the meal's nsUrl and scopes the diagnostic count below, so local
        // meals are grouped under LOCAL_NS_URL.
        val baseUrl = if (isNs) credentials().baseUrl else LOCAL_NS_URL
        // NS off → fresh local id per save; NS on → pending id derived from entryId.
        val localId = if (isNs) "pending-$entryId" else SharedLocalMealId.newLocalId()
        mealDao.upsertAll(
            listOf(
                MealEntity(
                    localId = localId,
                    nsUrl = baseUrl,
                    createdAt = createdAtMs,
                    notes = notes,
                    enteredBy = "de.be10.carbcam",
                    updatedAt = System.currentTimeMillis(),
                    dirty = if (isNs) true else null, // null in local mode
                )
            ),
        )
        // Diagnostics: how many active meals exist for this baseUrl now (-1 if the query fails).
        val count = runCatching { mealDao.recentActive(baseUrl, 5).size }.getOrDefault(-1)
        logRepository.info(
            "Save: Local-First gespeichert",
            "localId=$localId nsUrl=$baseUrl dirty=$isNs entryId=$entryId mealTime=$createdAtMs recentActive-count(top5 fuer baseUrl)=$count",
        )
        // The same entryId always yields the same pending ID when Nightscout is on.
        return localId
    }

}
