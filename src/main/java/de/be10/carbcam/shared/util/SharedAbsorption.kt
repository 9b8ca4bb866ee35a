/*
 * Sums exponential decay terms to give carbs and insulin on board at minutes measured from a
 * common origin. buildCobEntries turns meals and extra carbs into CarbEntry terms: meal carbs get
 * a GI-based duration, and fat-protein grams start later with a size-based duration. cobAt and
 * cobCurve evaluate those terms, while iobAt and iobCurve do the same for boluses with one shared
 * DIA.
 */
package de.be10.carbcam.shared.util

/**
 * Absorptionsberechnung für COB und IOB.
 */
object SharedAbsorption {

    data class MealCob(
        val relMin: Float,
        val carbsG: Int,
        val gi: Int,
        val fpeG: Int = 0,
        val fpeDelayMin: Int = 180,
    )

    data class BolusEntry(
        val relMin: Float,
        val units: Float,
    )

    data class CarbEntry(
        val relMin: Float,
        val grams: Float,
        val durationMin: Int,
    )

    /** COB berechnen mit exponentiellem Zerfall (Gramm) */
    fun cobAt(t: Int, entries: List<CarbEntry>): Float {
        var cob = 0f
        for (e in entries) {
            val dt = t - e.relMin
            // Entries that start after t add nothing, and a non-positive duration is skipped,
            // which also keeps k from dividing by zero.
            if (dt < 0f) continue
            if (e.durationMin <= 0) continue
            // The remaining grams fall to e^-3, about 5%, after durationMin; for example, 40 g
            // over 120 min leaves about 8.9 g after 60 min.
            val k = 3f / e.durationMin  // 3 = Zerfallsfaktor
            cob += e.grams * kotlin.math.exp(-k * dt)
        }
        return cob
    }

    /** Schnelles IOB berechnen mit exponentialem Zerfall */
    fun iobAt(t: Int, boluses: List<BolusEntry>, dia: Float = 300f): Float {
        val k = 3f / dia
        var iob = 0f
        for (b in boluses) {
            val dt = t - b.relMin
            if (dt < 0f) continue
            iob += b.units * kotlin.math.exp(-k * dt)
        }
        return iob
    }

    fun cobCurve(
        entries: List<CarbEntry>,
        startMin: Int = 0,
        endMin: Int,
        step: Int = 2,
    ): List<Pair<Int, Float>> = buildList {
        var m = startMin
        while (m <= endMin) {
            val c = cobAt(m, entries)
            add(m to c)
            // Stops once COB is below 0.1 g, but never before passing startMin plus one step, so
            // the first points are kept.
            if (c < 0.1f && m > startMin + step) break
            m += step
        }
    }

    fun iobCurve(
        boluses: List<BolusEntry>,
        startMin: Int,
        endMin: Int,
        dia: Float = 300f,
        step: Int = 2,
    ): List<Pair<Int, Float>> = buildList {
        var m = startMin
        while (m <= endMin) {
            val i = iobAt(m, boluses, dia)
            add(m to i)
            if (i < 0.01f && m > startMin + step) break
            m += step
        }
    }

    fun giToDuration(gi: Int): Int = when {
        // A higher GI gives faster absorption: GI 60 maps to 180 min and GI 40 to 240.
        gi >= 70 -> 120
        gi >= 55 -> 180
        else -> 240
    }

    fun fpeToDuration(fpeG: Int): Int = when {
        fpeG <= 0 -> 0
        fpeG <= 10 -> 90
        fpeG <= 20 -> 150
        fpeG <= 30 -> 240
        fpeG <= 40 -> 330
        fpeG <= 60 -> 420
        else -> 480
    }

    fun buildCobEntries(
        meals: List<MealCob>,
        extraCarbs: List<ExtraCarb> = emptyList(),
        extraDurationMin: Int = 180,
    ): List<CarbEntry> {
        val out = ArrayList<CarbEntry>(meals.size * 2 + extraCarbs.size)
        for (m in meals) {
            if (m.carbsG > 0) out.add(CarbEntry(m.relMin, m.carbsG.toFloat(), giToDuration(m.gi)))
            if (m.fpeG > 0) {
                val d = fpeToDuration(m.fpeG)
                // Fat-protein grams start decaying fpeDelayMin after the meal, which is 180 min by
                // default.
                if (d > 0) out.add(CarbEntry(m.relMin + m.fpeDelayMin, m.fpeG.toFloat(), d))
            }
        }
        for (e in extraCarbs) if (e.grams > 0f) out.add(CarbEntry(e.relMin, e.grams, extraDurationMin))
        return out
    }

    fun assessmentWindowMin(gi: Int, fpeG: Int): Int {
        val g = giToDuration(gi)
        val f = if (fpeG > 0) fpeToDuration(fpeG) else 0
        // Clamped to 240–480 min, so GI 80 with no FPE gives 240, not 120.
        return maxOf(g, f).coerceIn(240, 480)
    }

    data class ExtraCarb(val relMin: Float, val grams: Float)

    /**
     * Needs at least 15 g and at least half the meal's carbs: 20 g late with a 50 g meal gives
     * false.
     */
    fun lateCarbsDistortAssessment(lateCarbsG: Double, mealCarbsG: Int): Boolean =
        lateCarbsG >= 15.0 && lateCarbsG >= mealCarbsG * 0.5
}
