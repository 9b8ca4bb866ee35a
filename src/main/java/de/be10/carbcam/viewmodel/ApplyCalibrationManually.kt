/*
 * Scales an analysis result's per-food and total carbs by the stored calibration factor, lowers
 * kcal by 4 per removed gram, then publishes the result as unedited state.
 */
package de.be10.carbcam.viewmodel

import de.be10.carbcam.shared.api.AnalysisPayload
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal suspend fun ScanViewModel.applyCalibrationManually(current: AnalysisPayload) {
    // If the settings read fails, the failure is logged and nothing is applied.
    val settings = runCatching { settingsStore.data.first() }
        .onFailure { logRepository.warn("KI: Recalibrate", "settings read fail: ${it.message}") }
        .getOrNull()
        ?: return
    val factor = settings.kiCalibration
    // Factors of 0.99 or above leave the result untouched, so only downward scaling happens.
    if (factor >= 0.99f) return
    val newFoods = current.foods.map { f ->
        f.copy(carbs_g = (f.carbs_g.toDouble() * factor).toInt().coerceAtLeast(0))
    }
    val newTotal = current.total_carbs_g?.let {
        (it.toDouble() * factor).toInt().coerceAtLeast(0)
    }
    val oldTotal = current.total_carbs_g ?: 0
    // Example: total 50 g with factor 0.8 gives 40, so delta is 10 and kcal 500 becomes 460.
    val deltaCarbs = oldTotal - (newTotal ?: oldTotal)
    val newKcal = current.total_kcal?.let {
        (it - (4 * deltaCarbs)).coerceAtLeast(0)
    }
    logRepository.info(
        "KI: Kalibrierung",
        "Manuell angewendet: factor=$factor carbs ${current.total_carbs_g}g→${newTotal}g",
    )
    _state.update {
        it.copy(
            analysis = current.copy(
                foods = newFoods,
                total_carbs_g = newTotal,
                total_kcal = newKcal,
            ),
            manualEdits = false,
        )
    }
}
