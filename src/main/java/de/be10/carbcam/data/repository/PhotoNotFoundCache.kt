/*
 * Remembers, per photo id and size, when a photo was marked not found, and reports whether that
 * mark is younger than TTL_MS. The map is loaded from SharedPreferences once at construction,
 * changed only in synchronized methods, and written back as one JSON object after each change.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * 404-Cache fuer Fotos.
 *
 * Speichert in-memory + persistiert in SharedPreferences, damit der Cache
 * App-Neustarts ueberlebt. Nach `TTL_MS` wird der Eintrag wieder
 * freigegeben.
 */
class PhotoNotFoundCache(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val map: MutableMap<String, Long> = loadFromPrefs()

    /**
     * A null size maps to "full", so isDead(id, null) and isDead(id, "full") read the same entry.
     */
    private fun key(id: String, size: String?): String =
        "$id|${size ?: "full"}"

    private fun loadFromPrefs(): MutableMap<String, Long> {
        val out = mutableMapOf<String, Long>()
        val raw = prefs.getString(KEY_MAP, null) ?: return out
        // Malformed stored JSON leaves the map empty instead of failing construction.
        runCatching {
            val obj = JSONObject(raw)
            for (k in obj.keys()) {
                out[k] = obj.optLong(k)
            }
        }
        return out
    }

    private fun persist() {
        val obj = JSONObject()
        for ((k, v) in map) obj.put(k, v)
        prefs.edit().putString(KEY_MAP, obj.toString()).apply()
    }

    /** True wenn dieses Foto in den letzten TTL_MS bereits als tot markiert wurde. */
    @Synchronized
    fun isDead(id: String, size: String?): Boolean {
        val ts = map[key(id, size)] ?: return false
        // An entry 13 days old gives true; after 14 days it reads as expired, although it stays in
        // the map.
        return (System.currentTimeMillis() - ts) < TTL_MS
    }

    @Synchronized
    fun isDeadAllSizes(id: String): Boolean {
        val now = System.currentTimeMillis()
        // Both the "small" and the full entry must exist and be fresh, or the result is false.
        val smallTs = map[key(id, "small")] ?: return false
        val fullTs = map[key(id, null)] ?: return false
        return (now - smallTs) < TTL_MS && (now - fullTs) < TTL_MS
    }

    @Synchronized
    fun markDead(id: String, size: String?) {
        map[key(id, size)] = System.currentTimeMillis()
        // At 501 entries, the one with the oldest timestamp is dropped before persisting.
        if (map.size > MAX_ENTRIES) {
            val oldest = map.entries.sortedBy { it.value }
                .take(map.size - MAX_ENTRIES)
                .map { it.key }
            for (k in oldest) map.remove(k)
        }
        persist()
    }

    @Synchronized
    fun clearDead(id: String, size: String?) {
        // Writes only when an entry was actually removed.
        if (map.remove(key(id, size)) != null) {
            persist()
        }
    }

    companion object {
        private const val PREFS_NAME = "carbcam_photo_404_cache"
        private const val KEY_MAP = "notFoundMap"
        private const val TTL_MS = 14L * 24L * 3600L * 1000L
        private const val MAX_ENTRIES = 500
    }
}
