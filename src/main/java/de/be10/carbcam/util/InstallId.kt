package de.be10.carbcam.util

import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.shared.util.SharedSettingsLogic

/** The app's anonymous identity towards its backend, derived from the settings. */
object InstallId {
    fun fromSettings(settings: CarbCamSettings): String =
        SharedSettingsLogic.computeInstallId(settings.useNightscout, settings.effectiveUrl, settings.localInstallToken)
}
