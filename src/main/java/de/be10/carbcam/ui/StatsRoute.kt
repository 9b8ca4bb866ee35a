/*
 * Shows the stats tab for this destination, passing on the caller's VerlaufViewModel and the
 * callback it uses to switch tabs.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import de.be10.carbcam.ui.verlauf.StatsTab
import de.be10.carbcam.viewmodel.VerlaufViewModel

@Composable
internal fun AnimatedContentScope.StatsRoute(
    backStackEntry: NavBackStackEntry,
    verlaufVm: VerlaufViewModel,
    navigateTab: (String) -> Unit,
) {
    StatsTab(vm = verlaufVm, onNavigateTab = navigateTab)
}
