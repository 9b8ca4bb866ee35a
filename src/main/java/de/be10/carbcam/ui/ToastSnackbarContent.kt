package de.be10.carbcam.ui

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.be10.carbcam.ui.theme.CarbCamColors

/**
 * Snackbar-Inhalt, dessen Farben aus `lastToastLevel` folgen:
 * - ok    → grün
 * - warn  → amber
 * - err   → rot
 * - sonst → cyan
 *
 * Text und Aktion stehen immer in der Hintergrundfarbe des Themes.
 */
class ToastSnackbarContent(private val lastToastLevel: MutableState<String>) : @Composable ((SnackbarData) -> Unit) {
    @Composable
    override fun invoke(data: SnackbarData) {
        // Read during composition, so the snackbar recomposes whenever a newer toast sets a new
        // level.
        val level = lastToastLevel.value
        val (bg, fg) =
            when (level) {
                "ok" -> CarbCamColors.accentGreen to CarbCamColors.background
                "warn" -> CarbCamColors.accentAmber to CarbCamColors.background
                "err" -> CarbCamColors.accentRed to CarbCamColors.background
                else -> CarbCamColors.accentCyan to CarbCamColors.background
            }
        // Action color matches the text so both stay readable on the accent background.
        androidx.compose.material3.Snackbar(
            snackbarData = data,
            containerColor = bg,
            contentColor = fg,
            actionColor = fg,
        )
    }
}
