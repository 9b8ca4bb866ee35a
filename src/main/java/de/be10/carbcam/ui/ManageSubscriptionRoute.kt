/*
 * Shows the subscription screen in its "manage" mode as a navigation destination, and back pops
 * the back stack.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.be10.carbcam.ui.subscription.SubscriptionScreen

@Composable
internal fun AnimatedContentScope.ManageSubscriptionRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Keyed on navController, so recompositions pass the same lambda; the Boolean from
    // popBackStack is dropped.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    SubscriptionScreen(onBack = onBack, showMode = "manage")
}
