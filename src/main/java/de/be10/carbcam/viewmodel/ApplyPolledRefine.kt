/*
 * Polls a refine session; a null or empty food list leaves state unchanged, and missing
 * corrections count as 0.
 */
package de.be10.carbcam.viewmodel

internal suspend fun ScanViewModel.applyPolledRefine(sessionId: String) {
    val refined = analyzeRepository.pollRefineSession(sessionId)
    val serverFoods = refined?.foods
    if (serverFoods != null && serverFoods.isNotEmpty()) {
        applyServerRefine(serverFoods, refined.corrections ?: 0)
    }
}
