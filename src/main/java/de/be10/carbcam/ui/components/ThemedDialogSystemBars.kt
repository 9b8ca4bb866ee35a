package de.be10.carbcam.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * Call inside a Dialog / ModalBottomSheet: sets the dialog window's status- and nav-bar icons
 * to match the app theme (dark icons on light bg, light icons on dark bg), as MainActivity does
 * for the activity window. Does nothing outside a dialog window.
 */
@Composable
fun ThemedDialogSystemBars() {
    val view = LocalView.current
    val dark = CarbCamColors.isDark
    SideEffect {
        // The dialog's window is provided by an ancestor view, not necessarily the direct parent.
        var v: View? = view
        while (v != null && v !is DialogWindowProvider) v = v.parent as? View
        val window = (v as? DialogWindowProvider)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }
}
