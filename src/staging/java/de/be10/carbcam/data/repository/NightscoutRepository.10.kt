package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.api.NsTreatment
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

/**
 * Writes notes to Nightscout over v1 or v3 and mirrors each one into the local meal table.
 */
class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    private val mealDao: MealDao,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {

    // Sentinel für lokale Mahlzeiten ohne NS-Upload.
    private val LOCAL_NS_URL = "local"

    companion object {
        /** Formatiert Epoch-ms im Nightscout-ISO-Format. */
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        /** Inverse: liest die NS-ISO-Repräsentation zurück in Epoch-ms. null bei kaputter Eingabe. */
        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    /**
     * Schreibt eine reine Notiz in Nightscout (kein Carb-Eintrag). Im lokalen
     * Fallback wird die Notiz nur lokal gespeichert und null zurückgegeben.
     * Returns das gespeicherte Treatment oder null.
     */
    suspend fun uploadNoteTreatment(
        createdAtMs: Long,
        notes: String,
    ): NsTreatment? {
        // Settings are read once, so a change during the upload does not affect this call.
        val settings = settingsStore.data.first()
        // With Nightscout off or unconfigured, the note is stored only locally under the "local"
        // site sentinel, and null is returned.
        if (!settings.useNightscout || !settings.isNsConfigured) {
            val fakeId = SharedLocalMealId.newLocalId()
            mealDao.upsertAll(listOf(
                MealEntity(
                    id = fakeId,
                    nsSiteUrl = LOCAL_NS_URL,
                    createdAt = createdAtMs,
                    notes = notes,
                    enteredBy = "de.be10.carbcam",
                    syncedAt = System.currentTimeMillis(),
                )
            ))
            return null
        }
        val c = credentials()
        val url = "${c.baseUrl}/api/v1/treatments"
        val iso = isoFormat(createdAtMs)
        logRepository.info("NS: ADD →", "$iso notes=${notes.take(120)}")
        val posted = try {
            if (c.isV3) {
                val id = v3.postTreatment(
                    baseUrl = c.baseUrl,
                    token = c.accessToken,
                    eventType = "Note",
                    createdAtMs = createdAtMs,
                    enteredBy = "de.be10.carbcam",
                    notes = notes,
                )
                // The v3 gateway yields only an id, so the treatment returned here has just _id
                // and enteredBy. A null id counts like a response without _id.
                if (id != null) NsTreatment(_id = id, enteredBy = "de.be10.carbcam") else null
            } else {
                val token = v1u(c, url)
                api.postTreatment(
                    url = token,
                    auth = c.sha1,
                    body = TreatmentPost(
                        eventType = "Note",
                        createdAt = iso,
                        enteredBy = "de.be10.carbcam",
                        notes = notes,
                    ),
                ).firstOrNull()
            }
        } catch (e: Throwable) {
            logRepository.error("NS: ADD FAIL", "err=${e.message?.take(120)} notes=${notes.take(60)}")
            // A failed post is logged and rethrown. No local row is written and the carb
            // correction sync does not run.
            throw e
        }
        if (posted?._id != null) {
            logRepository.info("NS: ADD ✓", "nsId=${posted._id!!.take(8)}")
        } else {
            logRepository.warn("NS: ADD ?", "kein _id in Response")
        }
        // If the response has no _id, the row gets a pending id so the note is still kept locally.
        // The caller still gets posted as it was returned.
        val effectiveId = posted?._id ?: SharedLocalMealId.newPendingId()
        mealDao.upsertAll(listOf(
            MealEntity(
                id = effectiveId,
                nsSiteUrl = c.baseUrl,
                createdAt = createdAtMs,
                notes = notes,
                enteredBy = posted?.enteredBy ?: "de.be10.carbcam",
                syncedAt = System.currentTimeMillis(),
            )
        ))
        // Best-effort: Fehler beim Abgleich der Carb-Korrektur werden ignoriert.
        runCatching { syncCarbCorrection(createdAtMs, notes) }
        return posted
    }

}
