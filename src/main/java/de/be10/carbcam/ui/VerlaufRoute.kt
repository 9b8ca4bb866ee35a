/*
 * Shows VerlaufScreen for this destination, passing the caller's tab-switch callback and a
 * VerlaufViewModel of the type the stats route also takes.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import de.be10.carbcam.ui.verlauf.VerlaufScreen
import de.be10.carbcam.viewmodel.VerlaufViewModel

@Composable
internal fun AnimatedContentScope.VerlaufRoute(
    backStackEntry: NavBackStackEntry,
    navigateTab: (String) -> Unit,
    verlaufVm: VerlaufViewModel,
) {
    VerlaufScreen(onNavigateTab = navigateTab, vm = verlaufVm)
}
