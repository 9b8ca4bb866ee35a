package de.be10.carbcam.data.repository

import android.content.Context
import android.content.SharedPreferences

import de.be10.carbcam.shared.util.SharedPersonalCorrection

/** Persistiert persoenliche Korrektur-Samples je Cluster als JSON in SharedPreferences. */
class PersonalCorrectionRepository(context: Context) {
    /**
     * The application context keeps the repository from holding an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("carbcam_personal_correction", Context.MODE_PRIVATE)

    /** Liest alle Samples aus SharedPreferences (JSON-serialisiert): Cluster -> Liste. */
    fun loadAll(): Map<String, List<SharedPersonalCorrection.Sample>> =
        SharedPersonalCorrection.deserialize(prefs.getString("personal_carb_samples", null))

    /** Speichert alle Samples. */
    fun saveAll(samples: Map<String, List<SharedPersonalCorrection.Sample>>) {
        // apply() writes to disk asynchronously, but a following loadAll in this process already
        // sees the new value.
        prefs.edit().putString("personal_carb_samples", SharedPersonalCorrection.serialize(samples)).apply()
    }

    /** Fuegt ein neues Sample fuer einen Cluster hinzu. */
    fun recordSample(cluster: String, sample: SharedPersonalCorrection.Sample) {
        // Blank clusters are dropped without reading or writing preferences.
        if (cluster.isBlank()) return
        val cur = loadAll()
        val next = SharedPersonalCorrection.appendSample(cur, cluster, sample)
        if (next !== cur) saveAll(next)  // nur schreiben, wenn eine neue Map geliefert wurde
    }

    /**
     * Empfehlung fuer einen Cluster. Null when the cluster has too few or too inconsistent samples,
     * or the bias is too small to suggest anything.
     */
    fun recommendationFor(cluster: String, forEstimatedG: Int): SharedPersonalCorrection.Recommendation? {
        // All samples are read from preferences on every call.
        return SharedPersonalCorrection.recommendationFor(loadAll(), cluster, forEstimatedG)
    }
}
