/*
 * Refreshes subscription status, logging any failure as a warning instead of throwing.
 */
package de.be10.carbcam.viewmodel

internal suspend fun ScanViewModel.refreshSubscriptionStatus() {
    runCatching { subscriptionRepository.refreshStatus() }
        .onFailure { logRepository.warn("Scan: refresh-sub fail", it.message ?: "?") }
}
