package de.be10.carbcam.data.repository

import de.be10.carbcam.data.api.NightscoutApi
import de.be10.carbcam.data.api.TreatmentPost
import de.be10.carbcam.data.db.MealDao
import de.be10.carbcam.data.db.MealEntity
import de.be10.carbcam.data.db.NsTombstoneDao
import de.be10.carbcam.data.db.NsTombstoneEntity
import de.be10.carbcam.data.prefs.SettingsStore
import de.be10.carbcam.shared.util.SharedLocalMealId
import de.be10.carbcam.shared.util.formatNsIsoFromMs
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.coroutines.flow.first

/**
 * Repository for Nightscout treatments, backed by the local meal and tombstone
 * tables. Operations no-op when [SettingsStore] reports the NS feature as
 * disabled or unconfigured.
 */
class NightscoutRepository(
    private val settingsStore: SettingsStore,
    private val api: NightscoutApi,
    internal val mealDao: MealDao,
    private val tombstoneDao: NsTombstoneDao,
    private val logRepository: LogRepository,
    private val v3: NightscoutV3Gateway,
) {

    companion object {
        /**
         * Convert a Unix timestamp (ms) to NS's ISO 8601 UTC format.
         * Delegates to the shared `formatNsIsoFromMs`.
         */
        fun isoFormat(ms: Long): String = formatNsIsoFromMs(ms)

        /**
         * Parse a Nightscout-style ISO 8601 string back to Unix ms.
         * Returns `null` when [iso] cannot be parsed.
         * Forwards to the shared `parseNsIsoToMs`.
         */
        fun parseIsoMs(iso: String): Long? = parseNsIsoToMs(iso)
    }

    /**
     * Push a single locally stored meal to Nightscout in the background.
     * On success the local row's primary key is replaced by the new NS
     * treatment `_id`, which is returned. Returns `null` when NS is disabled,
     * no id came back or the push failed — failures are logged, not propagated.
     */
    suspend fun pushDirtyToNs(
        localNsId: String,
        createdAtMs: Long,
        notes: String?,
    ): String? {
        val settings = settingsStore.data.first()
        // Returns before any network or database access.
        if (!settings.useNightscout || !settings.isNsConfigured()) return null
        val c = credentials()
        // This URL is used only on the v1 path.
        val url = "${c.baseUrl}/api/v1/treatments"
        // Only the v1 body uses the ISO string; v3 takes createdAtMs directly.
        val isoTs = isoFormat(createdAtMs)
        return try {
            // v3 returns the new id directly; v1 returns the created treatments.
            val returnedId = if (c.isV3()) {
                v3.postTreatment(c.baseUrl, c.accessToken, "Note", createdAtMs, "de.be10.carbcam", notes)
            } else {
                api.postTreatment(v1u(c, url), c.sha1, TreatmentPost("Note", isoTs, "de.be10.carbcam", notes))
                    .firstOrNull()?.get_id()
            }
            // With no id returned, the local row keeps its local id and null is returned.
            if (returnedId != null) {
                val entity = MealEntity(
                    returnedId, c.baseUrl, createdAtMs, notes, "de.be10.carbcam",
                    System.currentTimeMillis(), false,
                )
                // The row stored under localNsId is replaced by one keyed by the Nightscout id, so
                // later lookups by the local id no longer find it.
                mealDao.rotatePrimaryKey(localNsId, entity)
                logRepository.info("NS: POST OK (bg)", "local=$localNsId ns=$returnedId")
            }
            returnedId
        } catch (t: Throwable) {
            logRepository.warn("NS: POST FAIL (bg)", "local=$localNsId err=${t.message}")
            null
        }
    }

    /**
     * Soft-delete an NS treatment from CarbCam's perspective.
     * Marks the local row deleted and records a tombstone; the actual
     * NS DELETE is issued later by the drain.
     *
     * Local-only ids never reached NS, so those meals are deleted outright
     * (deleteById) without a tombstone.
     */
    suspend fun softDeleteTreatment(nsId: String) {
        // Local ids never reached Nightscout, so there is nothing for the drain to delete
        // remotely.
        if (SharedLocalMealId.isLocalId(nsId)) {
            logRepository.info("NS: Local DELETE", "id=${nsId.take(8)} (lokal-only)")
            mealDao.deleteById(nsId)
            return
        }
        // The same timestamp goes into the soft-delete mark and the tombstone, so both record one
        // deletion time.
        val now = System.currentTimeMillis()
        logRepository.info("NS: Local SOFT-DELETE", "id=${nsId.take(8)} (NS-DELETE folgt im Drain)")
        // The row is marked deleted before the tombstone is written, so it is hidden locally even
        // when credentials or the tombstone insert fail below.
        mealDao.markDeletedSoft(nsId, now)
        try {
            val c = credentials()
            tombstoneDao.insert(NsTombstoneEntity(c.baseUrl, nsId, now))
        } catch (t: Throwable) {
            // Soft-delete stays in place, only no tombstone for the NS-DELETE
            logRepository.warn("NS: tombstone insert (soft) fail", t.message ?: "")
        }
    }

}
