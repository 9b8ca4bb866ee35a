/*
 * Saves the opposite theme through the settings repository: "light" when CarbCamColors.isDark,
 * else "dark".
 */
package de.be10.carbcam.ui

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.ui.theme.CarbCamColors

class ThemeToggler(private val app: CarbCamApp) {
    suspend fun toggle() {
        app.container.settingsRepository.setTheme(
            if (CarbCamColors.isDark) "light" else "dark",
        )
    }
}
