/*
 * Connects the settings screen to navigation. Routes it asks for are navigated to directly, and
 * its report of whether a sub-page is open goes into the caller's shared settingsHasSubPage state.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.be10.carbcam.ui.settings.SettingsScreen

@Composable
internal fun AnimatedContentScope.SettingsRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    settingsHasSubPage: MutableState<Boolean>,
) {
    val onNavigate = remember(navController) {
        { route: String -> navController.navigate(route) }
    }
    // With no keys, this lambda keeps the settingsHasSubPage from the first composition.
    val onSubPageChanged = remember {
        { isSub: Boolean -> settingsHasSubPage.value = isSub }
    }
    SettingsScreen(onNavigate = onNavigate, onSubPageChanged = onSubPageChanged)
}
