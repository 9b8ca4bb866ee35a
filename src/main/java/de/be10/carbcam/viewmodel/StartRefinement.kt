/*
 * Checks each food of an analysis against a database value and collects, rather than applies,
 * notable carb differences as PendingRefinement entries for the user to decide on. Foods with no
 * lookup result, a weak name match or a gap above 50 g are left untouched. At the end, the pending
 * list is written to the state and refining is cleared in either branch. Analysis and
 * refinedAnalysis are replaced only when some food already carries corrected == true.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.AnalysisPayload
import de.be10.carbcam.shared.util.isCookableCarb
import de.be10.carbcam.shared.util.isLikelyPackagedHeuristic
import de.be10.carbcam.shared.util.SharedMealSim as MealSim
import de.be10.carbcam.viewmodel.ScanViewModel.PendingRefinement

import kotlin.math.abs

import kotlinx.coroutines.flow.update

/**
 * Nach Haupt-Analyse: für jeden Food einen DB-Gegencheck machen.
 * Namensähnlichkeit zu gering (sim < 0.55) → Agent-Skip.
 * Abweichung über 50g → Agent-Skip.
 * Deutliche Abweichung (> 30 % und > 5g, Verhältnis DB/KI zwischen 0.1 und 5) → `PendingRefinement`,
 * der User entscheidet; der Wert wird nicht überschrieben.
 */
internal suspend fun ScanViewModel.startRefinement(initial: AnalysisPayload) {
    val isPackaged = initial.is_packaged_product == true
    val pending = mutableListOf<PendingRefinement>()
    val result = initial.foods.mapIndexed { idx, f ->
        val check = runCatching { barcodeRepository.crossCheckFood(f.name) }.getOrNull()
            ?: return@mapIndexed f
        val sim = MealSim.foodTokenSim(f.name, check.name)
        if (sim < 0.55) {
            logRepository.info("KI: Agent-Skip", "${f.name} ≠ ${check.name} (sim=$sim)")
            return@mapIndexed f
        }
        // Example: a 200 g portion at 28 g per 100 g gives 56; toInt truncates any fraction.
        val dbWeight = (f.portion_g * check.carbsPer100g / 100.0).toInt()
        val delta = abs(dbWeight - f.carbs_g)
        // A zero model estimate yields 99.0, outside 0.1..5.0, so such foods never become pending.
        val ratio = if (f.carbs_g > 0) dbWeight.toDouble() / f.carbs_g else 99.0

        // Zu große Abweichung = wahrscheinlich falsch-Parse oder Match zu lax → Skip.
        if (delta > 50) {
            logRepository.info("KI: Agent-Skip", "${f.name}: DB-Diff ${delta}g > 50g " +
                "(KI=${f.carbs_g} DB=$dbWeight src=${check.source}) -> ignoriert")
            return@mapIndexed f
        }

        val isCooked = isCookableCarb(f.name) || isCookableCarb(check.name)
        val packagedHeur = isLikelyPackagedHeuristic(f.name, f.category)
        // Example: model 40 g, DB 56 g gives delta 16, above 12 and 5, with ratio 1.4, so the user
        // must choose.
        val needsUserChoice = delta > f.carbs_g * 0.3 && delta > 5 && ratio in 0.1..5.0
        if (needsUserChoice) {
            // The first matching case wins; the reason only labels the log entry.
            val reason = when {
                isPackaged -> "packaged-protect"
                packagedHeur -> "packaged-heuristic"
                isCooked -> "cooked-protect"
                else -> "generic"
            }
            pending.add(PendingRefinement(
                foodIndex = idx, foodName = f.name,
                llmCarbs = f.carbs_g, dbCarbs = dbWeight,
                dbCarbsPer100g = check.carbsPer100g,
                source = check.source,
            ))
            logRepository.info("KI: Agent-Pending ($reason)",
                "${f.name}: KI=${f.carbs_g}g vs DB=${dbWeight}g sim=$sim — User-Choice ausstehend")
        }
        // Every branch returns the original food, so result matches initial.foods.
        f
    }

    // Since the loop changes no food, corrected flags here can only come from the incoming
    // payload.
    val hasCorrections = result.any { it.corrected == true }
    // Pending UNABHÄNGIG von hasCorrections setzen.
    if (hasCorrections) {
        val refinedPayload = initial.copy(foods = result)
        _state.update { s -> s.copy(
            pendingRefinements = pending,
            analysis = refinedPayload,
            refinedAnalysis = refinedPayload,
            refining = false,
        ) }
        logRepository.info("KI: Agent-Verfeinerung", "Ergebnisse korrigiert; ${pending.size} User-Choice ausstehend")
    } else {
        _state.update { s -> s.copy(
            pendingRefinements = pending,
            refining = false,
        ) }
        if (pending.isEmpty()) {
            logRepository.info("KI: Agent-Verfeinerung", "Keine Korrekturen nötig")
        } else {
            logRepository.info("KI: Agent-Verfeinerung", "${pending.size} User-Choice ausstehend (cooked-protect)")
        }
    }
}
