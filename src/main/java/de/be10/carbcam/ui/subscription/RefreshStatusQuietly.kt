/*
 * Refreshes subscription status and resets the refreshing flag even when the refresh throws,
 * because runCatching absorbs the failure.
 */
package de.be10.carbcam.ui.subscription

import androidx.compose.runtime.MutableState

import de.be10.carbcam.CarbCamApp

private suspend fun refreshStatusQuietly(app: CarbCamApp, refreshing: MutableState<Boolean>) {
    runCatching { app.container.subscriptionRepository.refreshStatus() }
    refreshing.value = false
}
