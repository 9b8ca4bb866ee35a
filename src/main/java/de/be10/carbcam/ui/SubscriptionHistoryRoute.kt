/*
 * Shows the same subscription screen as the manage route, but with showMode "history"; back pops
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
internal fun AnimatedContentScope.SubscriptionHistoryRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Keyed on navController, so the lambda stays the same across recompositions.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    SubscriptionScreen(onBack = onBack, showMode = "history")
}
