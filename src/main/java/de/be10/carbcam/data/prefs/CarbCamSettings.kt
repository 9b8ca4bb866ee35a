/*
 * Holds one immutable snapshot of the app settings as a data class, so callers read values without
 * touching storage and get a changed snapshot through the generated copy function. Most fields
 * have defaults, and the four blood-glucose quality limits take theirs from shared default
 * functions each time a snapshot is built. The Nightscout address is resolved through
 * effectiveUrl. Both configuration checks pass that address, the secret, the API version and the
 * access token to the same strict shared check. isConfigured also passes whenever the Nightscout
 * switch is off.
 */
package de.be10.carbcam.data.prefs

import de.be10.carbcam.shared.util.SharedSettingsLogic
import de.be10.carbcam.shared.util.defaultBgQualityGoodHigh
import de.be10.carbcam.shared.util.defaultBgQualityGoodLow
import de.be10.carbcam.shared.util.defaultBgQualityOkHigh
import de.be10.carbcam.shared.util.defaultBgQualityOkLow

/** Snapshot of the app settings. */
data class CarbCamSettings(
    val nsUrl: String,
    val useTenBe: Boolean,
    val subdomain: String,
    val subdomainPort: String = "",
    val apiSecret: String,
    val nsApiVersion: String = "v1",
    /** Nightscout access token. */
    val nsAccessToken: String = "",
    val nsUnits: String,
    val nsUnitsOverride: Boolean = false,
    val tabBottom: Boolean,
    val lang: String,
    val feedbackEmail: String,
    val fbReplyEmail: String,
    val betaOk: Boolean,
    val aiApiKey: String = "",
    val theme: String = "dark",
    val resultDesign: String = "cards",
    val showScanTips: Boolean = true,
    val showAiAnalysisInfo: Boolean = true,
    val proAnalyse: Boolean = true,
    val disableCacheOnByok: Boolean = false,
    val healthSyncEnabled: Boolean = false,
    /** Preferred AI provider. */
    val aiProvider: String = "auto",
    val aiModel: String = "",
    /** Nightscout master switch. */
    val useNightscout: Boolean = true,
    val saveCarbsToNightscout: Boolean = false,
    val localInstallToken: String = "",
    val bgAnalysisEnabled: Boolean = true,
    val bgCacheServerEnabled: Boolean = true,
    /** true once onboarding is done. */
    val onboardingDone: Boolean = false,
    /** true once the user picked a language. */
    val languagePicked: Boolean = false,
    /** Save the captured photo to the gallery. */
    val saveToGallery: Boolean = true,
    val nsSetupShown: Boolean = false,
    val abCompareEnabled: Boolean = true,
    val similarityThreshold: Float = 0.5f,
    /** Nearby radius in km. */
    val nearbyRadiusKm: Int = 25,
    val kiCalibration: Float = 0.75f,
    val lastKnownInstallId: String = "",
    val aapsPackageOverride: String = "",
    val saveLocation: Boolean = false,
    val mealReminderEnabled: Boolean = false,
    val engagementReminderEnabled: Boolean = true,
    val groupScansEnabled: Boolean = true,
    val groupScansWindowMin: Int = 60,
    val mealOffsetMin: Int = 0,
    val carbWarnLimit: Int = 100,
    val loopShareButtonsEnabled: Boolean = true,
    val swapSaveBolusButtons: Boolean = false,
    val devForceNoCache: Boolean = false,
    val devLeanFields: String = "",
    val preAdaptState: String = "",
    val mealReminderMinCarbs: Int = 20,
    val bolusReminderEnabled: Boolean = false,
    val mealtimeQuestionReminderEnabled: Boolean = true,
    val restaurantReminderEnabled: Boolean = false,
    /** Dwell threshold in minutes. */
    val restaurantReminderDwellMin: Int = 25,
    /** Home anchor. */
    val restaurantReminderHomeLat: Double = 0.0,
    val restaurantReminderHomeLng: Double = 0.0,
    val restaurantReminderHomeRadiusM: Int = 50,
    val dailyKhGoal: Int = 0,
    val dailyKcalGoal: Int = 0,
    val dailyFatGoal: Int = 0,
    val dailyProteinGoal: Int = 0,
    /** BG quality bucket limits. */
    val bgQualityGoodHigh: Int = defaultBgQualityGoodHigh(),
    val bgQualityOkHigh: Int = defaultBgQualityOkHigh(),
    val bgQualityGoodLow: Int = defaultBgQualityGoodLow(),
    val bgQualityOkLow: Int = defaultBgQualityOkLow(),
    val analyticsConsent: Boolean = false,
    val whatsNewSeenVersion: String = "",
    val whatsNewDismissedForever: Boolean = false,
    /** Default off. */
    val serverPromptEnabled: Boolean = false,
) {
    // Computed on every read, not stored. When useTenBe is true, the URL is built from subdomain
    // and subdomainPort and nsUrl is ignored. Otherwise nsUrl is returned as it is. Because it is
    // declared in the class body, it is not part of equals, hashCode, toString or the copy
    // parameters.
    val effectiveUrl: String
        get() = if (useTenBe) SharedSettingsLogic.buildTenbeUrl(subdomain, subdomainPort) else nsUrl

    // Checks only the Nightscout fields and ignores the useNightscout switch. For example, with
    // useNightscout false, isConfigured returns true without calling the shared check, while this
    // method still returns whatever that check gives for the current fields.
    fun isNsConfigured(): Boolean =
        SharedSettingsLogic.isNsConfiguredStrictForVersion(effectiveUrl, apiSecret, nsApiVersion, nsAccessToken)

    /** Configured when Nightscout is off, or when it is on and fully set up. */
    fun isConfigured(): Boolean =
        !useNightscout || SharedSettingsLogic.isNsConfiguredStrictForVersion(effectiveUrl, apiSecret, nsApiVersion, nsAccessToken)
}
