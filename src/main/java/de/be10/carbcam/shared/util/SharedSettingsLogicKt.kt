/*
 * Top-level functions that give Java and other callers the setting defaults and URL and unit
 * parsers through a plain class name, plus a few small helpers that stand alone. Most bodies read
 * a constant from SharedSettingsLogic.Defaults or forward to a SharedSettingsLogic method, so the
 * values and parsing rules live there and these wrappers need no change when they do. No function
 * keeps state, and they can be called in any order.
 */
@file:JvmName("SharedSettingsLogicKt")

package de.be10.carbcam.shared.util

/**
 * Each default getter returns the matching Defaults constant, so a fresh-install value is changed
 * in Defaults, not here.
 */
fun defaultUseNightscout(): Boolean = SharedSettingsLogic.Defaults.USE_NIGHTSCOUT

fun defaultSaveCarbsToNightscout(): Boolean = SharedSettingsLogic.Defaults.SAVE_CARBS_TO_NS

fun defaultLang(): String = SharedSettingsLogic.Defaults.LANG

fun defaultNsUnits(): String = SharedSettingsLogic.Defaults.NS_UNITS

fun defaultNsUnitsOverride(): Boolean = SharedSettingsLogic.Defaults.NS_UNITS_OVERRIDE

fun defaultFeedbackEmail(): String = SharedSettingsLogic.Defaults.FEEDBACK_EMAIL

fun defaultBgQualityGoodHigh(): Int = SharedSettingsLogic.Defaults.BG_QUALITY_GOOD_HIGH

fun defaultBgQualityOkHigh(): Int = SharedSettingsLogic.Defaults.BG_QUALITY_OK_HIGH

fun defaultBgQualityGoodLow(): Int = SharedSettingsLogic.Defaults.BG_QUALITY_GOOD_LOW

fun defaultBgQualityOkLow(): Int = SharedSettingsLogic.Defaults.BG_QUALITY_OK_LOW

/**
 * A null stored value, or one found in LEGACY_FEEDBACK_EMAILS, gives the current FEEDBACK_EMAIL;
 * any other stored value is returned unchanged, with no format check.
 */
fun migrateFeedbackEmail(stored: String?): String = when {
    stored != null && stored !in SharedSettingsLogic.Defaults.LEGACY_FEEDBACK_EMAILS -> stored
    else -> SharedSettingsLogic.Defaults.FEEDBACK_EMAIL
}

/**
 * Always embeds the default feedback address, not a stored or migrated one; platform "android"
 * with version "2.1" gives "CarbCam/2.1 (android; " + that address + ")".
 */
fun userAgentHeader(platform: String, version: String): String = "CarbCam/$version ($platform; ${SharedSettingsLogic.Defaults.FEEDBACK_EMAIL})"

/**
 * The checks run from highest to lowest, so each band's lower bound is inclusive: 70 and up is
 * HIGH, 55 to 69 is MEDIUM, and anything below 55, negatives included, is LOW.
 */
fun classifyGi(gi: Int): GiClass = when {
    gi >= 70 -> GiClass.HIGH
    gi >= 55 -> GiClass.MEDIUM
    else -> GiClass.LOW
}

fun defaultFbReplyEmail(): String = SharedSettingsLogic.Defaults.FB_REPLY_EMAIL

fun defaultProAnalyse(): Boolean = SharedSettingsLogic.Defaults.PRO_ANALYSE

fun defaultMealReminderEnabled(): Boolean = SharedSettingsLogic.Defaults.MEAL_REMINDER_ENABLED

fun defaultEngagementReminderEnabled(): Boolean = SharedSettingsLogic.Defaults.ENGAGEMENT_REMINDER_ENABLED

fun defaultBolusReminderEnabled(): Boolean = SharedSettingsLogic.Defaults.BOLUS_REMINDER_ENABLED

fun defaultMealtimeQuestionReminderEnabled(): Boolean = SharedSettingsLogic.Defaults.MEALTIME_QUESTION_REMINDER_ENABLED

fun defaultSimilarityThreshold(): Float = SharedSettingsLogic.Defaults.SIMILARITY_THRESHOLD

fun defaultKiCalibration(): Float = SharedSettingsLogic.Defaults.KI_CALIBRATION

fun defaultTheme(): String = SharedSettingsLogic.Defaults.THEME

fun defaultNsUrl(): String = SharedSettingsLogic.Defaults.NS_URL

fun defaultSubdomain(): String = SharedSettingsLogic.Defaults.SUBDOMAIN

fun defaultApiSecret(): String = SharedSettingsLogic.Defaults.API_SECRET

fun defaultNsApiVersion(): String = SharedSettingsLogic.Defaults.NS_API_VERSION

fun defaultNsAccessToken(): String = SharedSettingsLogic.Defaults.NS_ACCESS_TOKEN

fun defaultAiApiKey(): String = SharedSettingsLogic.Defaults.AI_API_KEY

/**
 * Trims, then cuts at the first whitespace left, so a pasted key followed by more text keeps only
 * the first token: " abc def " trims to "abc def", whitespace is at index 3, and the result is
 * "abc". Blank input gives an empty string.
 */
fun sanitizeApiKey(raw: String): String {
    val t = raw.trim()
    val ws = t.indexOfFirst { it.isWhitespace() }
    return if (ws >= 0) t.substring(0, ws) else t
}

fun defaultDailyKhGoal(): Int = SharedSettingsLogic.Defaults.DAILY_KH_GOAL

fun defaultDailyKcalGoal(): Int = SharedSettingsLogic.Defaults.DAILY_KCAL_GOAL

fun defaultDailyFatGoal(): Int = SharedSettingsLogic.Defaults.DAILY_FAT_GOAL

fun defaultDailyProteinGoal(): Int = SharedSettingsLogic.Defaults.DAILY_PROTEIN_GOAL

fun defaultUseTenBe(): Boolean = SharedSettingsLogic.Defaults.USE_TENBE

fun defaultBetaOk(): Boolean = SharedSettingsLogic.Defaults.BETA_OK

fun defaultNsSetupShown(): Boolean = SharedSettingsLogic.Defaults.NS_SETUP_SHOWN

fun defaultAbCompareEnabled(): Boolean = SharedSettingsLogic.Defaults.AB_COMPARE_ENABLED

fun defaultShowScanTips(): Boolean = SharedSettingsLogic.Defaults.SHOW_SCAN_TIPS

fun defaultShowAiAnalysisInfo(): Boolean = SharedSettingsLogic.Defaults.SHOW_AI_ANALYSIS_INFO

fun defaultTabBottom(): Boolean = SharedSettingsLogic.Defaults.TAB_BOTTOM

fun defaultBgAnalysisEnabled(): Boolean = SharedSettingsLogic.Defaults.BG_ANALYSIS_ENABLED

fun defaultBgCacheServerEnabled(): Boolean = SharedSettingsLogic.Defaults.BG_CACHE_SERVER

fun defaultOnboardingDone(): Boolean = SharedSettingsLogic.Defaults.ONBOARDING_DONE

fun defaultLocalInstallToken(): String = SharedSettingsLogic.Defaults.LOCAL_INSTALL_TOKEN

fun defaultLastKnownInstallId(): String = SharedSettingsLogic.Defaults.LAST_KNOWN_INSTALL_ID

fun defaultSaveLocation(): Boolean = SharedSettingsLogic.Defaults.SAVE_LOCATION

fun defaultSaveToGallery(): Boolean = SharedSettingsLogic.Defaults.SAVE_TO_GALLERY

fun defaultAiProvider(): String = SharedSettingsLogic.Defaults.AI_PROVIDER

fun defaultAiModel(): String = SharedSettingsLogic.Defaults.AI_MODEL

/**
 * These wrappers forward unchanged; normalizeNsUnits("mmol/L") gives "mmol", and any string
 * without "mmol" gives "mg".
 */
fun normalizeNsUnits(raw: String): String = SharedSettingsLogic.normalizeNsUnits(raw)

fun sanitizeTenbeSubdomain(raw: String): String = SharedSettingsLogic.sanitizeTenbeSubdomain(raw)

fun splitTenbeSubdomainAndPort(raw: String): TenbeSubdomainParts = SharedSettingsLogic.splitTenbeSubdomainAndPort(raw)

/**
 * A blank subdomain gives an empty string, and the port is appended only when it is non-empty and
 * all digits, so "abc" with "12a" gives the URL without a port.
 */
fun buildTenbeUrl(subdomain: String, port: String): String = SharedSettingsLogic.buildTenbeUrl(subdomain, port)

/**
 * Returns an empty string for blank or malformed input, so callers should test for emptiness
 * before using the result.
 */
fun sanitizeFullNsUrl(raw: String): String = SharedSettingsLogic.sanitizeFullNsUrl(raw)
