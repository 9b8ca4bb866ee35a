/*
 * Defines four bottom-navigation tabs, each pairing a route string and Material icon with a
 * localized label from I18n.
 */
package de.be10.carbcam.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import de.be10.carbcam.util.I18n

/**
 * Bottom-Navigation für CarbCam.
 */
enum class CarbCamTab(val route: String, val icon: ImageVector) {
    Scan("scan", Icons.Filled.CameraAlt),
    Verlauf("verlauf", Icons.Filled.BarChart),
    Stats("stats", Icons.Filled.PieChart),
    Settings("settings", Icons.Filled.Settings);

    /**
     * Because this is a getter, the label is read from I18n on every access; the exhaustive when
     * means a new tab needs a branch here.
     */
    val label: String get() = when (this) {
        Scan -> I18n.scan
        Verlauf -> I18n.verlauf
        Stats -> I18n.statistics
        Settings -> I18n.settings
    }
}
