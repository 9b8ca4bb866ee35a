package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.BgCurveSample

/**
 * Shared-`RecurringPatternDetector`-Pendant.
 *
 * Pure Logik – keine DB, keine Android-Abhängigkeit.
 * Aggregiert WO/Sample-Daten auf Cluster-Ebene und identifiziert Cluster, deren
 * Median-Peak-BG der Mahlzeiten >= [HIGH_PEAK_MG_DL] ist.
 */
object SharedClusterPattern {

    /** Mindestanzahl Mahlzeiten eines Clusters bevor wir einen Hint zeigen wollen. */
    const val MIN_MEALS: Int = 4

    /** Grenzwert: Median-Peak-BG ab dem wir einen Cluster-Hint ausgeben. */
    const val HIGH_PEAK_MG_DL: Int = 200

    data class ClusterHint(
        val clusterKey: String,
        val medianPeakMgDl: Int,
        val pctOver180: Int,
        val count: Int,
    )

    /**
     * Eingangsdaten pro Mahlzeit: Cluster-Schlüssel + alle Kurven-Samples der verknüpften WO.
     */
    data class ClusterMealInput(
        val cluster: String,
        val curve: List<BgCurveSample>,
    )

    /**
     * Berechnet Hints für alle Cluster, die >= [MIN_MEALS] Mahlzeiten haben UND
     * deren Median-Peak-BG >= [HIGH_PEAK_MG_DL] ist.
     * Gibt Hints absteigend nach Median-Peak-BG zurück.
     */
    fun computeHints(meals: List<ClusterMealInput>): List<ClusterHint> {
        /**
         * The peak is the highest BG at rel_min >= 0, so samples before the meal are ignored.
         * Meals with no such sample give no peak and do not count toward MIN_MEALS.
         */
        return meals.groupBy { it.cluster }
            .mapNotNull { (cluster, group) ->
                val peaks = group.mapNotNull { meal ->
                    meal.curve.filter { it.rel_min >= 0 }.maxByOrNull { it.bg_mg_dl }?.bg_mg_dl
                }
                if (peaks.size < MIN_MEALS) return@mapNotNull null
                // This is never null here, because peaks has at least MIN_MEALS entries at this
                // point.
                val median = medianInt(peaks) ?: return@mapNotNull null
                if (median < HIGH_PEAK_MG_DL) return@mapNotNull null
                // pctOver180 uses integer division, so it rounds down. 3 of 4 peaks over 180 gives
                // 75, and 2 of 3 would give 66.
                ClusterHint(
                    clusterKey = cluster,
                    medianPeakMgDl = median,
                    pctOver180 = peaks.count { it > 180 } * 100 / peaks.size,
                    count = peaks.size,
                )
            }
            .sortedByDescending { it.medianPeakMgDl }
    }

    private fun medianInt(xs: List<Int>): Int? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val n = s.size
        // An even count averages the two middle values with integer division, which rounds down.
        // For example, [190, 205, 210, 230] gives (205 + 210) / 2 = 207.
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
    }
}
