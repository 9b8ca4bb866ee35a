/*
 * Wraps ScanScreen as the composable body of a navigation route. It ignores the animation scope
 * and back-stack entry, so it reads no route arguments, and passes the stored tab callback and
 * view model straight through.
 */
package de.be10.carbcam.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.be10.carbcam.ui.scan.ScanScreen
import de.be10.carbcam.viewmodel.VerlaufViewModel

/** Inhalt der Scan-Route: zeigt den ScanScreen mit Tab-Navigation
 *  und dem Verlaufs-ViewModel. */
class ScanScreenContent(private val navigateTab: (String) -> Unit, private val verlaufVm: VerlaufViewModel) : @Composable ((
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScanScreen(
            onNavigateTab = navigateTab,
            verlaufVm = verlaufVm,
        )
    }
}
