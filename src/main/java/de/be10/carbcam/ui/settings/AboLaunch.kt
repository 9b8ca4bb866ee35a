package de.be10.carbcam.ui.settings

import de.be10.carbcam.CarbCamApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fire-and-forget subscription status refresh, started in [aboScope].
 */
fun launchAboRefresh(
    aboScope: CoroutineScope,
    subApp: CarbCamApp,
) {
    // The returned Job is dropped, so only cancelling aboScope stops this refresh.
    aboScope.launch { refreshAboStatus(subApp) }
}
