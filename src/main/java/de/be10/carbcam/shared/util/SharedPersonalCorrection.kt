package de.be10.carbcam.shared.util

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * PERSONAL CALIBRATION ENGINE (cross-platform).
 *
 * Each pair of AI estimate and expected carbs is a signal: "the AI estimate
 * X was actually X × k". We collect those ratios per (foodCategory + mealTime)
 * cluster and, once we have enough samples and the ratios cluster tightly,
 * surface a gram suggestion for that cluster.
 *
 * Pure functions to ease testing; storage is a JSON string.
 */
object SharedPersonalCorrection {

    /** A single observation: what the AI guessed vs reality. */
    @Serializable
    data class Sample(
        val tsMs: Long,
        val estimatedCarbsG: Int,
        val expectedCarbsG: Int,
    )

    /** Persisted history, clustered by "<category>|<mealTimeKey>". */
    @Serializable
    data class Wire(
        val clusters: Map<String, List<Sample>> = emptyMap(),
    )

    /** Aggregated stats for one cluster. */
    @Serializable
    data class ClusterStats(
        val cluster: String,
        val sampleCount: Int,
        /** Mean ratio (expected/estimated): 1.15 means "AI undershoots by 15 %". */
        val meanFactor: Double,
        /** Std-dev of the ratios. */
        val stddevFactor: Double,
    )

    /** When the cluster has ≥ MIN_SAMPLES samples AND stddev ≤ MAX_STDDEV. */
    data class Recommendation(
        val cluster: String,
        /** Positive = add, negative = subtract. Already truncated to integer grams. */
        val deltaG: Int,
        val sampleCount: Int,
        val confidence: Double,
    )

    const val MIN_SAMPLES = 8
    const val MAX_STDDEV = 0.25
    const val MIN_DEVIATION = 0.10

    private val json = Json {
        encodeDefaults = true
        // Extra fields in stored JSON are ignored rather than failing the whole decode.
        ignoreUnknownKeys = true
    }

    /**
     * Build the cluster key. Category is lowercased + trimmed; mealTime is
     * bucketed into a day-part. An empty category yields an empty key.
     */
    fun clusterKey(category: String?, mealMs: Long): String {
        // Null, empty or whitespace-only categories all produce the empty key.
        val cat = (category ?: "").lowercase().trim()
        if (cat.isEmpty()) return ""
        val time = SharedMealTypeClassifier.timeKey(mealMs)
        return "$cat|$time"
    }

    /** Human-readable form of a cluster key. */
    fun clusterDisplayLabel(key: String): String {
        val parts = key.split("|")
        // A key without "|" is shown capitalized, with no day-part.
        val cat = parts.getOrNull(0)?.replaceFirstChar { it.uppercase() } ?: key
        val timeKey = parts.getOrNull(1) ?: return cat
        val timeWord = when (timeKey) {
            "lunch" -> SharedI18n.lunch
            "dinner" -> SharedI18n.dinner
            "breakfast" -> SharedI18n.breakfast
            "afternoon" -> SharedI18n.afternoon
            "night" -> SharedI18n.night
            else -> timeKey
        }
        return "$cat · $timeWord"
    }

    /**
     * Append a new sample and keep only the newest 100 per cluster.
     * Idempotent on the same timestamp.
     */
    const val MAX_SAMPLES_PER_CLUSTER = 100
    fun appendSample(
        existing: Map<String, List<Sample>>,
        cluster: String,
        sample: Sample,
    ): Map<String, List<Sample>> {
        val cur = existing[cluster].orEmpty()
        // Dedup by tsMs: a sample whose timestamp is already present is ignored.
        if (cur.any { it.tsMs == sample.tsMs }) return existing
        val next = (cur + sample).let {
            // Sorting happens only when the cap is exceeded. Dropping the oldest timestamps keeps
            // the newest 100, even if samples were appended out of order.
            if (it.size > MAX_SAMPLES_PER_CLUSTER) it.sortedBy { e -> e.tsMs }.takeLast(MAX_SAMPLES_PER_CLUSTER) else it
        }
        return existing + (cluster to next)
    }

    /** Stats for a single cluster. Returns null when the cluster has no usable samples. */
    fun statsFor(samples: List<Sample>, cluster: String): ClusterStats? {
        if (samples.isEmpty()) return null
        // Samples with zero or negative carbs on either side are dropped, so sampleCount and
        // MIN_SAMPLES count only usable ratios.
        val ratios = samples.mapNotNull { s ->
            if (s.estimatedCarbsG > 0 && s.expectedCarbsG > 0)
                s.expectedCarbsG.toDouble() / s.estimatedCarbsG.toDouble()
            else null
        }
        if (ratios.isEmpty()) return null
        val mean = ratios.average()
        // Population variance: it divides by n, not n − 1.
        val variance = ratios.fold(0.0) { acc, r -> acc + (r - mean) * (r - mean) } / ratios.size
        val stddev = sqrt(variance)
        return ClusterStats(
            cluster = cluster,
            sampleCount = ratios.size,
            meanFactor = mean,
            stddevFactor = stddev,
        )
    }

    /**
     * If the cluster has enough samples AND the AI errors are consistent enough,
     * return a concrete gram-suggestion based on the given [forEstimatedG].
     */
    fun recommendationFor(
        samples: Map<String, List<Sample>>,
        cluster: String,
        forEstimatedG: Int,
    ): Recommendation? {
        // A zero or negative estimate has nothing to scale.
        if (forEstimatedG <= 0) return null
        val stats = statsFor(samples[cluster].orEmpty(), cluster) ?: return null
        if (stats.sampleCount < MIN_SAMPLES) return null
        if (stats.stddevFactor > MAX_STDDEV) return null
        // Biases under 10 % get no suggestion. For example, a mean factor of 1.08 returns null.
        if (abs(stats.meanFactor - 1.0) < MIN_DEVIATION) return null

        // Truncates toward zero. A mean factor of 1.25 on 40 g gives +10 g, and 0.75 on 40 g gives
        // -10 g.
        val deltaG = ((stats.meanFactor - 1.0) * forEstimatedG).toInt()
        // Small estimates can truncate to nothing. A factor of 1.2 on 4 g gives 0.8, which becomes
        // 0, so no suggestion is made.
        if (deltaG == 0) return null

        // Confidence blends sample count and consistency.
        val countWeight = (stats.sampleCount / 20.0).coerceAtMost(1.0)
        val consistencyWeight = (1.0 - stats.stddevFactor / MAX_STDDEV).coerceAtLeast(0.0)
        val confidence = (0.5 * countWeight + 0.5 * consistencyWeight).coerceIn(0.0, 1.0)
        return Recommendation(
            cluster = cluster,
            deltaG = deltaG,
            sampleCount = stats.sampleCount,
            confidence = confidence,
        )
    }

    /**
     * Biggest biases on the saved history. Returns one entry per cluster
     * that has enough signal, sorted by |meanFactor - 1| descending so the
     * most pronounced bias is first.
     */
    data class BiasInput(
        val cluster: String,
        val aiCarbsG: Int,
        val userCarbsG: Int?,
    )

    data class ClusterBias(
        val cluster: String,
        val sampleCount: Int,
        val pctOff: Int,
        val aiUnderestimates: Boolean,
    )

    fun biasReport(inputs: List<BiasInput>): List<ClusterBias> {
        /**
         * This filter guarantees userCarbsG is non-null and positive for the !! below. It also
         * drops blank cluster keys, which clusterKey produces for missing categories.
         */
        val byCluster = inputs
            .filter { it.cluster.isNotBlank() && it.aiCarbsG > 0 && (it.userCarbsG ?: 0) > 0 }
            .groupBy { it.cluster }
        return byCluster.mapNotNull { (cluster, list) ->
            val samples = list.map { item ->
                Sample(
                    tsMs = 0L,
                    estimatedCarbsG = item.aiCarbsG,
                    expectedCarbsG = item.userCarbsG!!,
                )
            }
            // The timestamp is irrelevant here because statsFor reads only the carb values.
            val s = statsFor(samples, cluster) ?: return@mapNotNull null
            if (s.sampleCount < MIN_SAMPLES || s.stddevFactor > MAX_STDDEV) return@mapNotNull null
            if (abs(s.meanFactor - 1.0) < MIN_DEVIATION) return@mapNotNull null
            // pctOff is rounded, so a factor of 0.85 gives 15 with aiUnderestimates false.
            ClusterBias(
                cluster = cluster,
                sampleCount = s.sampleCount,
                pctOff = (abs(s.meanFactor - 1.0) * 100).roundToInt(),
                aiUnderestimates = s.meanFactor > 1.0,
            )
        }.sortedByDescending { it.pctOff }
    }

    // ——— Persistence helpers ———————————————————————————————————————————

    fun serialize(samples: Map<String, List<Sample>>): String =
        json.encodeToString(Wire.serializer(), Wire(samples))

    fun deserialize(raw: String?): Map<String, List<Sample>> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Malformed JSON yields an empty map, so unreadable stored history is treated as no
        // history.
        return runCatching { json.decodeFromString(Wire.serializer(), raw).clusters }
            .getOrDefault(emptyMap())
    }
}
