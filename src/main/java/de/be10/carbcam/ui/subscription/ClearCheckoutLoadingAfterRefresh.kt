/*
 * Refreshes subscription status, then resets checkout loading to null.
 */
package de.be10.carbcam.ui.subscription

import androidx.compose.runtime.MutableState

import de.be10.carbcam.CarbCamApp

private suspend fun clearCheckoutLoadingAfterRefresh(
    app: CarbCamApp,
    checkoutLoading: MutableState<String?>,
) {
    app.container.subscriptionRepository.refreshStatus()
    // Reached only if refreshStatus returns without throwing.
    checkoutLoading.value = null
}
