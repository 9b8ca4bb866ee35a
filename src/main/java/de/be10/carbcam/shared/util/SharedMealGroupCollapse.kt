package de.be10.carbcam.shared.util

import de.be10.carbcam.shared.api.CarbCamMeal

/**
 * Collapses runs of consecutive meals that share a group into a single displayed meal.
 *
 * Each element is keyed by `groupId ?: createdAtMs.toString()` (the effective group key). A merged
 * meal sums the AI carbs; user carbs are the sum of effective carbs (user value or AI value) when
 * ANY item has a user-corrected value, otherwise null. kcal, fat, protein, fpeCarbsG and
 * fpeCarbsGAi are summed over the items that have a value, and stay null only when none has one.
 */
object SharedMealGroupCollapse {
    /**
     * Meals without groupId key by their timestamp, so they merge only with meals that have the
     * same key.
     */
    private fun effKey(m: CarbCamMeal): String = m.groupId ?: m.createdAtMs.toString()

    fun collapseByGroup(meals: List<CarbCamMeal>): List<CarbCamMeal> {
        // Lists of zero or one meal are returned as the same instance.
        if (meals.size < 2) return meals
        val out = ArrayList<CarbCamMeal>(meals.size)
        var i = 0
        while (i < meals.size) {
            val key = effKey(meals[i])
            var j = i + 1
            // Only adjacent meals merge; equal keys separated by another key form separate runs,
            // so input order matters.
            while (j < meals.size && effKey(meals[j]) == key) j++
            val run = meals.subList(i, j)
            out.add(if (run.size == 1) run[0] else mergeGroup(run))
            i = j
        }
        return out
    }

    private fun mergeGroup(run: List<CarbCamMeal>): CarbCamMeal {
        // Representative = first element of the run; its remaining fields are kept.
        val rep = run[0]
        val aiSum = run.sumOf { it.aiCarbs }
        val anyCorrected = run.any { it.userCarbs != null }
        // Uncorrected items count with their AI value, e.g. A (ai 25, user 30) plus B (ai 20, no
        // user value) gives aiCarbs 45 and userCarbs 50.
        val effSum = run.sumOf { it.userCarbs ?: it.aiCarbs }
        return rep.copy(
            foods = run.flatMap { it.foods },
            aiCarbs = aiSum,
            userCarbs = if (anyCorrected) effSum else null,
            kcal = sumNullable(run) { it.kcal },
            totalFatG = sumNullable(run) { it.totalFatG },
            totalProteinG = sumNullable(run) { it.totalProteinG },
            fpeCarbsG = sumNullable(run) { it.fpeCarbsG },
            // Null only when no item has a baseline.
            fpeCarbsGAi = sumNullable(run) { it.fpeCarbsGAi },
        )
    }

    /** Sums a nullable Int field over the elements that have a value; null when none has one. */
    private fun sumNullable(run: List<CarbCamMeal>, sel: (CarbCamMeal) -> Int?): Int? {
        val vals = run.mapNotNull(sel)
        return if (vals.isEmpty()) null else vals.sum()
    }
}
