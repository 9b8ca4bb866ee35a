/*
 * Switches the NavHostController to each tab route emitted by a flow, pushing the route being left
 * onto a shared snapshot history list.
 */
package de.be10.carbcam.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Navigiert zur gemeldeten Tab-Route und merkt sich die verlassene Route in
 * `tabHistory` (höchstens 20 Einträge, die ältesten fallen heraus).
 */
class TabRouteCollector(private val navController: NavHostController, private val tabHistory: SnapshotStateList<String>) :
    FlowCollector<String> {
    override suspend fun emit(route: String) {
        val cur2 = navController.currentBackStackEntry?.destination?.route
        // Nothing is recorded when no entry is current or the same tab is chosen again. With 21
        // entries the oldest is removed, leaving 20.
        if (cur2 != null && cur2 != route) {
            tabHistory.add(cur2)
            if (tabHistory.size > 20) tabHistory.removeAt(0)
        }
        navController.navigate(route) {
            // Pops back to the start destination and saves the popped tabs' state, so switching
            // tabs does not grow the back stack.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            // Prevents a second copy of the route on top, and restoreState reloads its saved
            // state.
            launchSingleTop = true
            restoreState = true
        }
    }
}
