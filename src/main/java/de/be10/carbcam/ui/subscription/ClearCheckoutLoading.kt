/*
 * Suspends on a subscription status refresh, then resets the checkout loading value to null.
 */
package de.be10.carbcam.ui.subscription

import androidx.compose.runtime.MutableState

import de.be10.carbcam.CarbCamApp

private suspend fun clearCheckoutLoading(app: CarbCamApp, checkoutLoading: MutableState<String?>) {
    app.container.subscriptionRepository.refreshStatus()
    checkoutLoading.value = null
}
