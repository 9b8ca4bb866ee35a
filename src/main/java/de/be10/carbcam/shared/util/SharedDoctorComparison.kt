package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.BgCurveBucketFinding
import de.be10.carbcam.shared.api.BgCurvePeriodFindings
import de.be10.carbcam.shared.api.SharedNsProfile
import de.be10.carbcam.shared.api.SharedNsProfileEntry
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Pure Doktor-Logik (Perioden-Vergleich + Profil-Snapshot-Vergleich + Param-Diff).
 */
object SharedDoctorComparison {

    private const val MIN_MEALS_PER_SIDE = 3
    private const val PEAK_SIGNIFICANT_MG_DL = 10
    // pct-over-180-Drift fließt nicht in den Verdict ein.

    @Serializable
    enum class Verdict { IMPROVED, WORSENED, MIXED, INSUFFICIENT }

    @Serializable
    data class BucketDelta(
        val bucketKey: String,
        val label: String,
        val mealsBefore: Int, val mealsAfter: Int,
        val peakBefore: Int?, val peakAfter: Int?,
        val peakDeltaMgDl: Int?,
        val pctOver180Before: Int?, val pctOver180After: Int?,
        val pctOver180DeltaPp: Int?,
    )

    @Serializable
    data class PeriodComparison(
        val verdict: Verdict,
        val avgPeakDeltaMgDl: Int?,
        val buckets: List<BucketDelta> = emptyList(),
    )

    /**
     * Snapshot eines Profils — nur die drei Param-Listen plus Zeitstempel.
     */
    @Serializable
    data class ProfileSnapshot(
        val takenAtMs: Long = 0L,
        val carbratio: List<SharedNsProfileEntry> = emptyList(),
        val sens: List<SharedNsProfileEntry> = emptyList(),
        val basal: List<SharedNsProfileEntry> = emptyList(),
    )

    /** Snapshot aus einem Nightscout-Profil. */
    fun snapshotFrom(p: SharedNsProfile, nowMs: Long) = ProfileSnapshot(
        takenAtMs = nowMs, carbratio = p.carbratio, sens = p.sens, basal = p.basal,
    )

    // Nach Uhrzeit sortierte "zeit=wert"-Liste einer Param-Liste.
    private fun signaturePart(list: List<SharedNsProfileEntry>): String =
        list.sortedBy { it.time }.joinToString(",") { "${it.time}=${it.value}" }

    /**
     * Entries are sorted by time, so list order does not matter. takenAtMs is left out, so
     * snapshots that differ only in time compare as unchanged.
     */
    fun signature(s: ProfileSnapshot): String =
        "icr[${signaturePart(s.carbratio)}]|isf[${signaturePart(s.sens)}]|basal[${signaturePart(s.basal)}]"

    /**
     * True, wenn [last] fehlt oder sich icr/isf/basal zwischen [last] und [current] unterscheiden.
     */
    fun changedSince(last: ProfileSnapshot?, current: ProfileSnapshot): Boolean =
        last == null || signature(last) != signature(current)

    /**
     * Unknown keys in stored JSON are ignored, and defaults are written so every field appears in
     * the output.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encodeSnapshot(s: ProfileSnapshot): String = json.encodeToString(ProfileSnapshot.serializer(), s)

    fun decodeSnapshot(jsonStr: String): ProfileSnapshot? =
        try {
            json.decodeFromString(ProfileSnapshot.serializer(), jsonStr)
        } catch (e: Exception) {
            null
        }

    /**
     * Vergleicht die Param-Listen Slot für Slot (nach Uhrzeit); jeder abweichende Slot wird
     * zu einer [ProfileChange].
     */
    fun diffProfiles(old: ProfileSnapshot, new: ProfileSnapshot): List<ProfileChange> {
        val out = mutableListOf<ProfileChange>()
        fun diffList(param: ProfileParam, o: List<SharedNsProfileEntry>, n: List<SharedNsProfileEntry>) {
            // If a time appears twice in a list, the later value wins.
            val om = o.associate { it.time to it.value }
            val nm = n.associate { it.time to it.value }
            // Times are compared as strings, so slots are ordered lexicographically.
            for (t in (om.keys + nm.keys).distinct().sorted()) {
                val ov = om[t]
                val nv = nm[t]
                if (ov != nv) out.add(ProfileChange(param, t, ov, nv))
            }
        }
        diffList(ProfileParam.ICR, old.carbratio, new.carbratio)
        diffList(ProfileParam.ISF, old.sens, new.sens)
        diffList(ProfileParam.BASAL, old.basal, new.basal)
        return out
    }

    /**
     * Perioden-Vergleich: zählt alle Buckets mit genug Daten in BEIDEN Perioden, ab
     * MIN_MEALS_PER_SIDE; mindestens einer verbessert (peak ≤ -10) UND keiner
     * verschlechtert → IMPROVED; mindestens einer verschlechtert UND keiner verbessert →
     * WORSENED; keine Daten → INSUFFICIENT; sonst MIXED.
     */
    fun compare(before: BgCurvePeriodFindings, after: BgCurvePeriodFindings): PeriodComparison {
        // Buckets without bucket_key are matched by label. If two buckets share a key, associateBy
        // keeps the last one.
        val beforeByKey = before.buckets.associateBy { it.bucket_key ?: it.label }
        val afterByKey = after.buckets.associateBy { it.bucket_key ?: it.label }
        val deltas = ArrayList<BucketDelta>()
        var peakDeltaSum = 0
        var peakDeltaCount = 0
        var improved = 0
        var worsened = 0
        // Set union lists each key once. A key present on only one side is skipped below, because
        // both periods must have the bucket.
        for (key in (beforeByKey.keys + afterByKey.keys)) {
            val b = beforeByKey[key] ?: continue
            val a = afterByKey[key] ?: continue
            if (b.meal_count < MIN_MEALS_PER_SIDE || a.meal_count < MIN_MEALS_PER_SIDE) continue

            val peakDelta = deltaOrNull(b.median_peak_mg_dl, a.median_peak_mg_dl)
            deltas.add(
                BucketDelta(
                    bucketKey = key,
                    label = a.label,
                    mealsBefore = b.meal_count, mealsAfter = a.meal_count,
                    peakBefore = b.median_peak_mg_dl, peakAfter = a.median_peak_mg_dl,
                    peakDeltaMgDl = peakDelta,
                    pctOver180Before = b.pct_peak_over_180, pctOver180After = a.pct_peak_over_180,
                    pctOver180DeltaPp = deltaOrNull(b.pct_peak_over_180, a.pct_peak_over_180),
                ),
            )
            if (peakDelta != null) {
                peakDeltaSum += peakDelta
                peakDeltaCount++
                when {
                    // The threshold is symmetric. A peak going from 180 to 170 (-10) counts as
                    // improved, from 180 to 171 (-9) counts as neither.
                    peakDelta <= -PEAK_SIGNIFICANT_MG_DL -> improved++
                    peakDelta >= PEAK_SIGNIFICANT_MG_DL -> worsened++
                }
            }
        }
        // Integer division truncates toward zero, e.g. deltas -15 and -10 give -25 / 2 = -12.
        val avgPeakDelta = if (peakDeltaCount > 0) peakDeltaSum / peakDeltaCount else null
        val verdict = when {
            // Buckets whose peaks are null still count here, so enough meals but no usable peaks
            // yields MIXED, not INSUFFICIENT.
            deltas.isEmpty() -> Verdict.INSUFFICIENT
            improved > 0 && worsened == 0 -> Verdict.IMPROVED
            worsened > 0 && improved == 0 -> Verdict.WORSENED
            else -> Verdict.MIXED
        }
        return PeriodComparison(verdict, avgPeakDelta, deltas)
    }

    /**
     * Result is after minus before, so a negative value means a lower peak or share: 190 → 175
     * gives -15.
     */
    private fun deltaOrNull(before: Int?, after: Int?): Int? =
        if (before == null || after == null) null else (after - before)

    /** Roher Schlüssel des Verdicts. */
    fun verdictKey(c: PeriodComparison): String = when (c.verdict) {
        // These strings are fixed lowercase keys, independent of the enum names.
        Verdict.IMPROVED -> "improved"
        Verdict.WORSENED -> "worsened"
        Verdict.MIXED -> "mixed"
        Verdict.INSUFFICIENT -> "insufficient"
    }

    // === Profil-Parameter-Änderungen ===

    @Serializable
    enum class ProfileParam { ICR, ISF, BASAL }

    /**
     * Eine geänderte Profil-Zeile (Parameter, Uhrzeit, alter/neuer Wert) als reine Daten.
     */
    @Serializable
    data class ProfileChange(
        val param: ProfileParam,
        val timeOfDay: String,
        val oldValue: Double?, // null = Slot im alten Profil nicht vorhanden
        val newValue: Double?, // null = Slot im neuen Profil nicht vorhanden
    )

    /**
     * newSnapshotJson is always the current snapshot, including when changed is false.
     */
    data class ProfileUpdate(
        val newSnapshotJson: String,
        val changed: Boolean,
        val anchorMs: Long,
        val changes: List<ProfileChange>,
    )

    /**
     * Vergleicht die aktuellen Parameter mit dem gespeicherten Snapshot (nur icr/sens/basal).
     *
     *  - Kein (oder nicht lesbarer) Snapshot → changed = false, [anchorMs] = 0.
     *  - Unveränderte Parameter → neuer Snapshot mit aktuellem [takenAtMs], keine Änderungen.
     *  - Geänderte Parameter → neuer Snapshot + [anchorMs] = nowMs + Param-Diff.
     */
    fun processProfile(lastSnapshotJson: String?, profile: SharedNsProfile, nowMs: Long): ProfileUpdate {
        val last = lastSnapshotJson?.let(::decodeSnapshot)
        val current = snapshotFrom(profile, nowMs)
        /**
         * Without a readable previous snapshot this is false, even though changedSince(null, …)
         * returns true, so the first profile seen never produces an anchor or a diff.
         */
        val changed = last != null && changedSince(last, current)
        /**
         * The !! cannot fail because changed is only true when last is non-null.
         */
        val changes = if (changed) diffProfiles(last!!, current) else emptyList()
        return ProfileUpdate(
            newSnapshotJson = encodeSnapshot(current),
            changed = changed,
            anchorMs = if (changed) nowMs else 0L,
            changes = changes,
        )
    }

    /**
     * Kompakte Zusammenfassung: ein Eintrag pro geändertem Parameter (erste Änderung mit
     * altem und neuem Wert, sonst die erste Änderung).
     */
    fun changeSummary(changes: List<ProfileChange>): String =
        changes.groupBy { it.param }.entries.joinToString(" · ") { (param, list) ->
            val first = list.firstOrNull { it.oldValue != null && it.newValue != null } ?: list.first()
            val name = when (param) {
                ProfileParam.ICR -> "ICR"
                ProfileParam.ISF -> "ISF"
                ProfileParam.BASAL -> "Basal"
            }
            val old = first.oldValue?.trimNum() ?: "?"
            val new = first.newValue?.trimNum() ?: "?"
            "$name $old→$new"
        }

    /**
     * Whole numbers drop the fraction: 2.0 becomes "2", while 0.5 stays "0.5".
     */
    private fun Double.trimNum(): String =
        if (this == toLong().toDouble()) toLong().toString() else toString()
}
