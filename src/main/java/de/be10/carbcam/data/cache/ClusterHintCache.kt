/*
 * Stores a ClusterHint, or the fact that there was none, for each set of food names in private
 * SharedPreferences as a small JSON string stamped with its write time. put turns the names into a
 * key and writes "ts" plus an optional "hint" object. get rebuilds the hint from that JSON and
 * treats entries older than MAX_AGE_MS as absent. A cached null hint comes back as a CachedHint
 * whose hint is null, while a miss returns null itself.
 */
package de.be10.carbcam.data.cache

import android.content.Context
import android.content.SharedPreferences
import de.be10.carbcam.shared.util.SharedClusterPattern.ClusterHint
import org.json.JSONObject

/**
 * Cache f\u00FCr Cluster-Hints. Key = sortierte food-names-kombination, Eintr\u00E4ge verfallen nach 24h.
 */
class ClusterHintCache(context: Context) {

    private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences(
                    "carbcam_cluster_hint_cache",
                    Context.MODE_PRIVATE
            )

    /**
     * Wrapping the nullable hint lets a cached "no hint" result be told apart from a missing
     * entry; computedAtMs is the stored write time.
     */
    data class CachedHint(val hint: ClusterHint?, val computedAtMs: Long)

    fun get(
            foodNames: List<String>,
            nowMs: Long = System.currentTimeMillis()
    ): CachedHint? {
        val key = normalizeKey(foodNames) ?: return null
        val raw = prefs.getString(key, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            val ts = obj.optLong("ts", 0L)
            // A missing or non-positive ts, or an age above 24h, counts as a miss. For example, an
            // entry written at 1,000 and read at 86,401,001 is 86,400,001 ms old, so get returns
            // null. Expired entries stay stored.
            if (ts <= 0 || nowMs - ts > MAX_AGE_MS) return null
            val hintObj = obj.optJSONObject("hint")
            val hint =
                    if (hintObj == null) null
                    else
                            ClusterHint(
                                    clusterKey = hintObj.optString("k", "scan"),
                                    medianPeakMgDl = hintObj.optInt("p"),
                                    pctOver180 = hintObj.optInt("o"),
                                    count = hintObj.optInt("c")
                            )
            CachedHint(hint, ts)
        } catch (_: Throwable) {
            null
        }
    }

    fun put(
            foodNames: List<String>,
            hint: ClusterHint?,
            nowMs: Long = System.currentTimeMillis()
    ) {
        val key = normalizeKey(foodNames) ?: return
        val obj =
                JSONObject().apply {
                    put("ts", nowMs)
                    // When hint is null the "hint" key is left out, so get reads optJSONObject as
                    // null.
                    if (hint != null) {
                        put(
                                "hint",
                                JSONObject().apply {
                                    // These short keys must match the ones get reads.
                                    put("k", hint.clusterKey)
                                    put("p", hint.medianPeakMgDl)
                                    put("o", hint.pctOver180)
                                    put("c", hint.count)
                                }
                        )
                    }
                }
        // This overwrites any entry with the same key.
        prefs.edit().putString(key, obj.toString()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val MAX_AGE_MS: Long = 24L * 60 * 60 * 1000 // 24h

        /** Stable cache-key: lowercased, trimmed, sorted, pipe-joined. */
        fun normalizeKey(foodNames: List<String>): String? {
            // For example, [" Rice", "apple", ""] becomes "apple|rice", so order and case do not
            // matter; duplicates are kept.
            val clean = foodNames.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            // When every name is blank there is no key, so get returns null and put does nothing.
            if (clean.isEmpty()) return null
            return clean.sorted().joinToString("|")
        }
    }
}
