package de.be10.carbcam.shared.util

import kotlin.math.abs

/**
 * Carb-estimate consistency: how often and how far users correct the AI's carb estimate.
 *
 * Score: ok = clamp(1 - overrideRate * clamp(meanAbsDiff / 60, 0..1), 0..1)
 *   - 0 % correction -> 1.0 (consistent)
 *   - every estimate corrected AND avg |diff| >= 60 g -> 0.0 (unreliable AI)
 *   - mixed: consistency scales with how often the number is wrong.
 *
 * Pure, no I/O.
 */
object SharedCarbConsistency {

    /** A meal's carb pair. [userCarbsG] null = never corrected (counts as consistent). */
    data class MealCarb(
        val aiCarbsG: Int,
        val userCarbsG: Int?,
        val cluster: String? = null,
    )

    data class ClusterStats(
        val cluster: String,
        val sampleCount: Int,
        val overrideCount: Int,
        val overridePct: Double,
        val meanDiffG: Double,
        val meanAbsDiffG: Double,
        /** Consistency score 0..1 (see header); 1.0 = AI consistently right. */
        val consistencyScore: Double,
    )

    /** Single-cluster stats; an empty [cluster] id labels the global bucket. */
    private fun statsFor(cluster: String, samples: List<MealCarb>): ClusterStats {
        val n = samples.size
        if (n == 0) {
            // No samples is scored as fully consistent (1.0) with all counts and means zero.
            return ClusterStats(cluster, 0, 0, 0.0, 0.0, 0.0, 1.0)
        }
        /**
         * A correction equal to the AI value is not an override.
         */
        val overridden = samples.filter { it.userCarbsG != null && it.userCarbsG != it.aiCarbsG }
        val overrideCount = overridden.size
        /**
         * Signed diff: positive means the user raised the estimate. userCarbsG is non-null here
         * because of the filter above.
         */
        val diffs = overridden.map { (it.userCarbsG!! - it.aiCarbsG).toDouble() }
        val meanDiff = if (diffs.isEmpty()) 0.0 else diffs.average()
        val meanAbsDiff = if (diffs.isEmpty()) 0.0 else diffs.map { abs(it) }.average()
        /**
         * n is positive here, so the division always has a divisor.
         */
        val overridePct = overrideCount.toDouble() / n * 100.0
        return ClusterStats(
            cluster = cluster,
            sampleCount = n,
            overrideCount = overrideCount,
            overridePct = overridePct,
            meanDiffG = meanDiff,
            meanAbsDiffG = meanAbsDiff,
            consistencyScore = scoreFor(overridePct, meanAbsDiff),
        )
    }

    private fun scoreFor(overridePct: Double, meanAbsDiffG: Double): Double {
        // With no overrides the score is 1.0 whatever the mean diff.
        if (overridePct <= 0.0) return 1.0
        val fracOverridden = overridePct / 100.0
        // Diffs of 60 g or more saturate the penalty. Example: 50 % overridden, mean |diff| 30 g
        // gives a penalty of 0.5 and a score of 1 - 0.5 * 0.5 = 0.75.
        val diffPenalty = (meanAbsDiffG / 60.0).coerceIn(0.0, 1.0)
        return (1.0 - fracOverridden * diffPenalty).coerceIn(0.0, 1.0)
    }

    /**
     * Global (cluster = "") plus each cluster — one input list, no re-bucketing on
     * the client. Meals without an AI estimate (aiCarbsG <= 0) are ignored; meals
     * without a cluster feed only the global bucket.
     */
    fun compute(samples: List<MealCarb>): GlobalConsistency {
        // Meals with aiCarbsG <= 0 are dropped before both the global and the cluster stats, so
        // they affect no count.
        val usable = samples.filter { it.aiCarbsG > 0 }
        // Blank cluster ids are treated like null. Keys are the raw strings, so ids differing only
        // by whitespace form separate clusters.
        val byCluster = usable
            .filter { !it.cluster.isNullOrBlank() }
            .groupBy { it.cluster!! }
            .mapValues { (cl, list) -> statsFor(cl, list) }
        return GlobalConsistency(
            overall = statsFor("", usable),
            byCluster = byCluster,
        )
    }

    data class GlobalConsistency(
        val overall: ClusterStats,
        val byCluster: Map<String, ClusterStats>,
    )
}
