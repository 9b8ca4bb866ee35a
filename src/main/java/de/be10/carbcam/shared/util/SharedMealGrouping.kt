package de.be10.carbcam.shared.util

/**
 * Cross-meal similarity grouping. Partitions meals by fuzzy NAME similarity
 * (mealNameSim >= threshold against the group's first member) and returns all groups with at
 * least `minSize` members, largest first.
 */
object SharedMealGrouping {
    /** One meal for grouping; `foodNames` are the names of the meal's items. */
    data class MealRef(val id: String, val mealMs: Long, val foodNames: List<String>)

    data class Group(val label: String, val memberIds: List<String>, val count: Int)

    fun groupByFuzzyName(
        meals: List<MealRef>,
        threshold: Double,
        minSize: Int = 2,
    ): List<Group> {
        var repNames = mutableListOf<List<String>>()
        var members = mutableListOf<MutableList<MealRef>>()
        for (m in meals) {
            // Meals without food names are left out of every group.
            if (m.foodNames.isEmpty()) continue
            // Each meal is compared only to each group's first member and joins the first group
            // that matches, not the most similar one, so results depend on input order.
            val idx = repNames.indexOfFirst { SharedMealSim.mealNameSim(m.foodNames, it) >= threshold }
            if (idx >= 0) {
                members[idx].add(m)
            } else {
                repNames.add(m.foodNames)
                members.add(mutableListOf(m))
            }
        }
        return members.mapIndexed { i, mrs ->
            Group(labelFor(repNames[i]), mrs.map { it.id }, mrs.size)
        }.filter { it.count >= minSize }.sortedByDescending { it.count }
    }

    private fun labelFor(names: List<String>): String {
        // The label uses only the representative's first name, cut to 30 characters plus an
        // ellipsis; "—" stands in when that name is blank.
        val s = names.firstOrNull()?.trim() ?: return "—"
        if (s.isEmpty()) return "—"
        val cut = if (s.length > 30) s.take(30) + "…" else s
        return cut.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
}
