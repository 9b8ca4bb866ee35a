/*
 * Hosts the feedback screen as a navigation destination and gives it a back action. That action
 * pops the back stack; if popBackStack returns false because nothing could be popped, it opens the
 * settings tab the way a tab switch does.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import de.be10.carbcam.ui.feedback.FeedbackScreen

@Composable
internal fun AnimatedContentScope.FeedbackRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val onBack = remember(navController) {
        {
            // Ohne Back-Stack direkt zum Einstellungs-Tab wechseln
            if (!navController.popBackStack()) {
                navController.navigate(CarbCamTab.Settings.route) {
                    // Popped entries keep their saved state, and restoreState brings back any
                    // state saved earlier for the settings route.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }
    FeedbackScreen(onBack = onBack)
}
