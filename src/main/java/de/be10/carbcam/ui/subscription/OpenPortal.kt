/*
 * Fetches the portal URL, clears portal loading, then opens the URL through a view intent or shows
 * an error toast when no URL is returned.
 */
package de.be10.carbcam.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.I18n

private suspend fun openPortal(
    app: CarbCamApp,
    portalLoading: MutableState<Boolean>,
    ctx: Context,
) {
    val url = app.container.subscriptionRepository.getPortalUrl()
    portalLoading.value = false
    if (url != null) {
        // Launch failures, such as no activity handling the intent, are swallowed by runCatching.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    } else {
        app.container.toastBus.err(I18n.subMgmtUnavailable)
    }
}
