/*
 * Defines a dark and a light Material 3 color scheme and a theme composable that picks one of them
 * from darkTheme. It also sets CarbCamColors.isDark, so the custom tokens and the Material colors
 * use the same mode. A composition local with a 0.dp default carries the bottom spacing of the
 * navigation bar.
 */
package de.be10.carbcam.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Dunkles CarbCam-Farbschema. */
private val CarbCamDarkScheme = darkColorScheme(
    primary = Color(0xFF00E5A0),
    onPrimary = Color(0xFF0B0F1A),
    primaryContainer = Color(0x1500E5A0),
    onPrimaryContainer = Color(0xFF00E5A0),
    secondary = Color(0xFF00BCD4),
    onSecondary = Color(0xFF0B0F1A),
    background = Color(0xFF0B0F1A),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF111827),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF0D1525),
    onSurfaceVariant = Color(0xFFCBD5E1),
    error = Color(0xFFF87171),
    onError = Color(0xFF0B0F1A),
    outline = Color(0xFF1E2A3A),
    outlineVariant = Color(0xFF334155),
)

/** Helles CarbCam-Farbschema. */
private val CarbCamLightScheme = lightColorScheme(
    primary = Color(0xFF059669),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD1FAE5),
    onPrimaryContainer = Color(0xFF059669),
    secondary = Color(0xFF0891B2),
    onSecondary = Color(0xFFFFFFFF),
    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF1E293B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1E293B),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF334155),
    error = Color(0xFFDC2626),
    onError = Color(0xFFFFFFFF),
    outline = Color(0xFFE2E8F0),
    outlineVariant = Color(0xFFCBD5E1),
)

/** Unterer Abstand der Navigationsleiste; standardmäßig 0.dp. */
val LocalNavBarBottomDp = compositionLocalOf { 0.dp }

/**
 * darkTheme follows the system setting unless a caller passes it. Because CarbCamColors.isDark is
 * a single global, the mode from the most recent call applies to every token read in the app, not
 * only to this content.
 */
@Composable
fun CarbCamTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Die Farb-Tokens folgen dem gewählten Modus.
    CarbCamColors.isDark = darkTheme
    // Only the color scheme and the typography are set here; shapes keep the Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) CarbCamDarkScheme else CarbCamLightScheme,
        typography = CarbCamTypography,
        content = content,
    )
}
