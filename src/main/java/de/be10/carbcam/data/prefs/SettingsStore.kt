/*
 * Loads every setting from SharedPreferences into one CarbCamSettings snapshot at construction and
 * keeps it in a StateFlow. update and importSettings both run under one Mutex, so their
 * read-modify-write steps never interleave. update writes the whole snapshot back key by key,
 * while importSettings writes only the keys it is given and then re-reads everything.
 * exportAllSettings and importSettings form a backup round trip: each value is tagged with its
 * SharedPreferences type on export and restored with the matching put call on import. read and
 * write must use the same key and value type for each field, because SharedPreferences getters
 * throw on a value stored under another type.
 */
package de.be10.carbcam.data.prefs

import android.content.Context
import android.content.SharedPreferences
import de.be10.carbcam.shared.util.SharedBackup
import de.be10.carbcam.shared.util.SharedSettingsKeys as K
import de.be10.carbcam.shared.util.SharedSettingsLogic.Defaults
import de.be10.carbcam.shared.util.migrateFeedbackEmail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app settings, kept in the SharedPreferences file "carbcam_settings" under the keys of
 * [SharedSettingsKeys][de.be10.carbcam.shared.util.SharedSettingsKeys]. [data] always holds the
 * current snapshot; [update] writes the changed snapshot through and then emits it.
 */
class SettingsStore(context: Context) {

    /**
     * applicationContext keeps the store from holding on to an Activity or any other shorter-lived
     * context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * Must stay after prefs: property initialisers run in order, and read() needs prefs already
     * set.
     */
    private val state = MutableStateFlow(read())
    /**
     * The Mutex is not reentrant: a transform passed to update must not call update or
     * importSettings, or the coroutine waits on its own lock forever.
     */
    private val lock = Mutex()

    /**
     * Read-only view of state; a new collector gets the current snapshot at once, and a snapshot
     * equal to the previous one is not emitted again.
     */
    val data: Flow<CarbCamSettings> = state.asStateFlow()

    suspend fun update(transform: (CarbCamSettings) -> CarbCamSettings) {
        lock.withLock {
            // transform sees the latest snapshot under the lock, so two concurrent updates that
            // each change a different field both survive, instead of the second overwriting the
            // first.
            val next = transform(state.value)
            // Writing before setting state means collectors never see a snapshot that is not yet
            // committed to the file; if write throws, state keeps the old value.
            write(next)
            state.value = next
        }
    }

    /** Every stored setting as `key -> "<type tag>:<value>"` for a backup. */
    fun exportAllSettings(): Map<String, String> =
        prefs.all.mapNotNull { (key, value) ->
            val tag = when (value) {
                is Boolean -> SharedBackup.ST_BOOL
                is Int -> SharedBackup.ST_INT
                is Long -> SharedBackup.ST_LONG
                is Float -> SharedBackup.ST_FLOAT
                is String -> SharedBackup.ST_STRING
                else -> return@mapNotNull null
            }
            // toString gives text such as true, 42 or 1.5; String sets and any other type hit the
            // else branch and are left out of the export.
            key to SharedBackup.encodeSetting(tag, value.toString())
        }.toMap()

    /** Writes backed-up settings; the sensitive ones only when [includeSensitive] is set. */
    suspend fun importSettings(settings: Map<String, String>, includeSensitive: Boolean) {
        lock.withLock {
            val editor = prefs.edit()
            for ((key, encoded) in settings) {
                // Skipped keys keep whatever value is already stored.
                if (!includeSensitive && key in SharedBackup.SENSITIVE_SETTINGS_KEYS) continue
                val (tag, value) = SharedBackup.splitSetting(encoded)
                // ST_STRING and any tag not listed fall to the else branch and are stored as
                // strings.
                when (tag) {
                    // toBoolean is true only for the text true in any letter case; any other text
                    // stores false.
                    SharedBackup.ST_BOOL -> editor.putBoolean(key, value.toBoolean())
                    // An unparsable number such as abc is dropped, leaving the stored value
                    // unchanged, instead of failing the whole import.
                    SharedBackup.ST_INT -> value.toIntOrNull()?.let { editor.putInt(key, it) }
                    SharedBackup.ST_LONG -> value.toLongOrNull()?.let { editor.putLong(key, it) }
                    SharedBackup.ST_FLOAT -> value.toFloatOrNull()?.let { editor.putFloat(key, it) }
                    else -> editor.putString(key, value)
                }
            }
            // All changes land in one synchronous commit; keys absent from the map keep their
            // current values.
            editor.commit()
            // Re-reading, rather than building the snapshot from the map, picks up the merge of
            // imported and untouched keys, with the same defaults and parsing as at start-up.
            state.value = read()
        }
    }

    private fun read(): CarbCamSettings {
        // d supplies every fallback below; fields not named here take the constructor's own
        // defaults.
        val d = CarbCamSettings(
            nsUrl = Defaults.NS_URL, useTenBe = Defaults.USE_TENBE, subdomain = Defaults.SUBDOMAIN,
            apiSecret = Defaults.API_SECRET, nsUnits = Defaults.NS_UNITS, tabBottom = Defaults.TAB_BOTTOM,
            lang = Defaults.LANG, feedbackEmail = Defaults.FEEDBACK_EMAIL, fbReplyEmail = Defaults.FB_REPLY_EMAIL,
            betaOk = Defaults.BETA_OK,
        )
        val p = prefs
        // The elvis covers a null coming back from getString, so the result is never null.
        fun s(key: String, def: String) = p.getString(key, def) ?: def
        fun b(key: String, def: Boolean) = p.getBoolean(key, def)
        fun i(key: String, def: Int) = p.getInt(key, def)
        fun f(key: String, def: Float) = p.getFloat(key, def)
        // Doubles are kept as strings because SharedPreferences has no double type; 52.5 stored as
        // text reads back as 52.5, while a missing or unparsable value gives the default.
        fun dbl(key: String, def: Double) = p.getString(key, null)?.toDoubleOrNull() ?: def
        // feedbackEmail alone is read without a default: the raw value, or null when the key is
        // absent, goes to migrateFeedbackEmail.
        return CarbCamSettings(
            nsUrl = s(K.NS_URL, d.nsUrl),
            useTenBe = b(K.USE_10BE, d.useTenBe),
            subdomain = s(K.SUBDOMAIN, d.subdomain),
            subdomainPort = s(K.SUBDOMAIN_PORT, d.subdomainPort),
            apiSecret = s(K.API_SECRET, d.apiSecret),
            nsApiVersion = s(K.NS_API_VERSION, d.nsApiVersion),
            nsAccessToken = s(K.NS_ACCESS_TOKEN, d.nsAccessToken),
            nsUnits = s(K.NS_UNITS, d.nsUnits),
            nsUnitsOverride = b(K.NS_UNITS_OVERRIDE, d.nsUnitsOverride),
            tabBottom = b(K.TAB_BOTTOM, d.tabBottom),
            lang = s(K.LANG, d.lang),
            feedbackEmail = migrateFeedbackEmail(p.getString(K.FB_EMAIL, null)),
            fbReplyEmail = s(K.FB_REPLY_EMAIL, d.fbReplyEmail),
            betaOk = b(K.BETA_OK, d.betaOk),
            aiApiKey = s(K.AI_API_KEY, d.aiApiKey),
            theme = s(K.THEME, d.theme),
            resultDesign = s(RESULT_DESIGN, d.resultDesign),
            showScanTips = b(K.SHOW_SCAN_TIPS, d.showScanTips),
            showAiAnalysisInfo = b(K.SHOW_AI_ANALYSIS_INFO, d.showAiAnalysisInfo),
            proAnalyse = b(K.PRO_ANALYSE, d.proAnalyse),
            disableCacheOnByok = b(K.DISABLE_CACHE_ON_BYOK, d.disableCacheOnByok),
            healthSyncEnabled = b(K.HEALTH_SYNC, d.healthSyncEnabled),
            aiProvider = s(K.AI_PROVIDER, d.aiProvider),
            aiModel = s(K.AI_MODEL, d.aiModel),
            useNightscout = b(K.USE_NIGHTSCOUT, d.useNightscout),
            saveCarbsToNightscout = b(K.SAVE_CARBS_TO_NS, d.saveCarbsToNightscout),
            localInstallToken = s(K.LOCAL_INSTALL_TOKEN, d.localInstallToken),
            bgAnalysisEnabled = b(K.BG_ANALYSIS_ENABLED, d.bgAnalysisEnabled),
            bgCacheServerEnabled = b(K.BG_CACHE_SERVER, d.bgCacheServerEnabled),
            onboardingDone = b(K.ONBOARDING_DONE, d.onboardingDone),
            languagePicked = b(K.LANGUAGE_PICKED, d.languagePicked),
            saveToGallery = b(K.SAVE_TO_GALLERY, d.saveToGallery),
            nsSetupShown = b(K.NS_SETUP_SHOWN, d.nsSetupShown),
            abCompareEnabled = b(K.AB_COMPARE_ENABLED, d.abCompareEnabled),
            similarityThreshold = f(K.SIMILARITY_THRESHOLD, d.similarityThreshold),
            nearbyRadiusKm = i(NEARBY_RADIUS_KM, d.nearbyRadiusKm),
            kiCalibration = f(K.KI_CALIBRATION, d.kiCalibration),
            lastKnownInstallId = s(K.LAST_KNOWN_INSTALL_ID, d.lastKnownInstallId),
            aapsPackageOverride = s(K.AAPS_PACKAGE_OVERRIDE, d.aapsPackageOverride),
            saveLocation = b(K.SAVE_LOCATION, d.saveLocation),
            mealReminderEnabled = b(K.MEAL_REMINDER, d.mealReminderEnabled),
            engagementReminderEnabled = b(K.ENGAGEMENT_REMINDER, d.engagementReminderEnabled),
            groupScansEnabled = b(K.GROUP_SCANS_ENABLED, d.groupScansEnabled),
            groupScansWindowMin = i(K.GROUP_SCANS_WINDOW_MIN, d.groupScansWindowMin),
            mealOffsetMin = i(K.MEAL_OFFSET_MIN, d.mealOffsetMin),
            carbWarnLimit = i(K.CARB_WARN_LIMIT, d.carbWarnLimit),
            loopShareButtonsEnabled = b(K.LOOP_SHARE_BUTTONS_ENABLED, d.loopShareButtonsEnabled),
            swapSaveBolusButtons = b(K.SWAP_SAVE_BOLUS_BUTTONS, d.swapSaveBolusButtons),
            devForceNoCache = b(K.DEV_FORCE_NO_CACHE, d.devForceNoCache),
            devLeanFields = s(K.DEV_LEAN_FIELDS, d.devLeanFields),
            preAdaptState = s(K.PRE_ADAPT_STATE, d.preAdaptState),
            mealReminderMinCarbs = i(K.MEAL_REMINDER_MIN_CARBS, d.mealReminderMinCarbs),
            bolusReminderEnabled = b(K.BOLUS_REMINDER, d.bolusReminderEnabled),
            mealtimeQuestionReminderEnabled = b(K.MEALTIME_QUESTION_REMINDER, d.mealtimeQuestionReminderEnabled),
            restaurantReminderEnabled = b(K.RESTAURANT_REMINDER_ENABLED, d.restaurantReminderEnabled),
            restaurantReminderDwellMin = i(K.RESTAURANT_REMINDER_DWELL_MIN, d.restaurantReminderDwellMin),
            restaurantReminderHomeLat = dbl(K.RESTAURANT_REMINDER_HOME_LAT, d.restaurantReminderHomeLat),
            restaurantReminderHomeLng = dbl(K.RESTAURANT_REMINDER_HOME_LNG, d.restaurantReminderHomeLng),
            restaurantReminderHomeRadiusM = i(K.RESTAURANT_REMINDER_HOME_RADIUS_M, d.restaurantReminderHomeRadiusM),
            dailyKhGoal = i(K.DAILY_KH_GOAL, d.dailyKhGoal),
            dailyKcalGoal = i(K.DAILY_KCAL_GOAL, d.dailyKcalGoal),
            dailyFatGoal = i(K.DAILY_FAT_GOAL, d.dailyFatGoal),
            dailyProteinGoal = i(K.DAILY_PROTEIN_GOAL, d.dailyProteinGoal),
            bgQualityGoodHigh = i(K.BG_QUALITY_GOOD_HIGH, d.bgQualityGoodHigh),
            bgQualityOkHigh = i(K.BG_QUALITY_OK_HIGH, d.bgQualityOkHigh),
            bgQualityGoodLow = i(K.BG_QUALITY_GOOD_LOW, d.bgQualityGoodLow),
            bgQualityOkLow = i(K.BG_QUALITY_OK_LOW, d.bgQualityOkLow),
            analyticsConsent = b(K.ANALYTICS_CONSENT, d.analyticsConsent),
            whatsNewSeenVersion = s(K.WHATS_NEW_SEEN_VERSION, d.whatsNewSeenVersion),
            whatsNewDismissedForever = b(K.WHATS_NEW_DISMISSED_FOREVER, d.whatsNewDismissedForever),
            serverPromptEnabled = b(K.SERVER_PROMPT_ENABLED, d.serverPromptEnabled),
        )
    }

    /**
     * Puts every field on each call, so changing one setting rewrites all keys. commit blocks
     * until the file is written, unlike apply. Latitude and longitude go in as text so dbl in
     * read() can parse them back.
     */
    private fun write(s: CarbCamSettings) {
        prefs.edit()
            .putString(K.NS_URL, s.nsUrl)
            .putBoolean(K.USE_10BE, s.useTenBe)
            .putString(K.SUBDOMAIN, s.subdomain)
            .putString(K.SUBDOMAIN_PORT, s.subdomainPort)
            .putString(K.API_SECRET, s.apiSecret)
            .putString(K.NS_API_VERSION, s.nsApiVersion)
            .putString(K.NS_ACCESS_TOKEN, s.nsAccessToken)
            .putString(K.NS_UNITS, s.nsUnits)
            .putBoolean(K.NS_UNITS_OVERRIDE, s.nsUnitsOverride)
            .putBoolean(K.TAB_BOTTOM, s.tabBottom)
            .putString(K.LANG, s.lang)
            .putString(K.FB_EMAIL, s.feedbackEmail)
            .putString(K.FB_REPLY_EMAIL, s.fbReplyEmail)
            .putBoolean(K.BETA_OK, s.betaOk)
            .putString(K.AI_API_KEY, s.aiApiKey)
            .putString(K.THEME, s.theme)
            .putString(RESULT_DESIGN, s.resultDesign)
            .putBoolean(K.SHOW_SCAN_TIPS, s.showScanTips)
            .putBoolean(K.SHOW_AI_ANALYSIS_INFO, s.showAiAnalysisInfo)
            .putBoolean(K.PRO_ANALYSE, s.proAnalyse)
            .putBoolean(K.DISABLE_CACHE_ON_BYOK, s.disableCacheOnByok)
            .putBoolean(K.HEALTH_SYNC, s.healthSyncEnabled)
            .putString(K.AI_PROVIDER, s.aiProvider)
            .putString(K.AI_MODEL, s.aiModel)
            .putBoolean(K.USE_NIGHTSCOUT, s.useNightscout)
            .putBoolean(K.SAVE_CARBS_TO_NS, s.saveCarbsToNightscout)
            .putString(K.LOCAL_INSTALL_TOKEN, s.localInstallToken)
            .putBoolean(K.BG_ANALYSIS_ENABLED, s.bgAnalysisEnabled)
            .putBoolean(K.BG_CACHE_SERVER, s.bgCacheServerEnabled)
            .putBoolean(K.ONBOARDING_DONE, s.onboardingDone)
            .putBoolean(K.LANGUAGE_PICKED, s.languagePicked)
            .putBoolean(K.SAVE_TO_GALLERY, s.saveToGallery)
            .putBoolean(K.NS_SETUP_SHOWN, s.nsSetupShown)
            .putBoolean(K.AB_COMPARE_ENABLED, s.abCompareEnabled)
            .putFloat(K.SIMILARITY_THRESHOLD, s.similarityThreshold)
            .putInt(NEARBY_RADIUS_KM, s.nearbyRadiusKm)
            .putFloat(K.KI_CALIBRATION, s.kiCalibration)
            .putString(K.LAST_KNOWN_INSTALL_ID, s.lastKnownInstallId)
            .putString(K.AAPS_PACKAGE_OVERRIDE, s.aapsPackageOverride)
            .putBoolean(K.SAVE_LOCATION, s.saveLocation)
            .putBoolean(K.MEAL_REMINDER, s.mealReminderEnabled)
            .putBoolean(K.ENGAGEMENT_REMINDER, s.engagementReminderEnabled)
            .putBoolean(K.GROUP_SCANS_ENABLED, s.groupScansEnabled)
            .putInt(K.GROUP_SCANS_WINDOW_MIN, s.groupScansWindowMin)
            .putInt(K.MEAL_OFFSET_MIN, s.mealOffsetMin)
            .putInt(K.CARB_WARN_LIMIT, s.carbWarnLimit)
            .putBoolean(K.LOOP_SHARE_BUTTONS_ENABLED, s.loopShareButtonsEnabled)
            .putBoolean(K.SWAP_SAVE_BOLUS_BUTTONS, s.swapSaveBolusButtons)
            .putBoolean(K.DEV_FORCE_NO_CACHE, s.devForceNoCache)
            .putString(K.DEV_LEAN_FIELDS, s.devLeanFields)
            .putString(K.PRE_ADAPT_STATE, s.preAdaptState)
            .putInt(K.MEAL_REMINDER_MIN_CARBS, s.mealReminderMinCarbs)
            .putBoolean(K.BOLUS_REMINDER, s.bolusReminderEnabled)
            .putBoolean(K.MEALTIME_QUESTION_REMINDER, s.mealtimeQuestionReminderEnabled)
            .putBoolean(K.RESTAURANT_REMINDER_ENABLED, s.restaurantReminderEnabled)
            .putInt(K.RESTAURANT_REMINDER_DWELL_MIN, s.restaurantReminderDwellMin)
            .putString(K.RESTAURANT_REMINDER_HOME_LAT, s.restaurantReminderHomeLat.toString())
            .putString(K.RESTAURANT_REMINDER_HOME_LNG, s.restaurantReminderHomeLng.toString())
            .putInt(K.RESTAURANT_REMINDER_HOME_RADIUS_M, s.restaurantReminderHomeRadiusM)
            .putInt(K.DAILY_KH_GOAL, s.dailyKhGoal)
            .putInt(K.DAILY_KCAL_GOAL, s.dailyKcalGoal)
            .putInt(K.DAILY_FAT_GOAL, s.dailyFatGoal)
            .putInt(K.DAILY_PROTEIN_GOAL, s.dailyProteinGoal)
            .putInt(K.BG_QUALITY_GOOD_HIGH, s.bgQualityGoodHigh)
            .putInt(K.BG_QUALITY_OK_HIGH, s.bgQualityOkHigh)
            .putInt(K.BG_QUALITY_GOOD_LOW, s.bgQualityGoodLow)
            .putInt(K.BG_QUALITY_OK_LOW, s.bgQualityOkLow)
            .putBoolean(K.ANALYTICS_CONSENT, s.analyticsConsent)
            .putString(K.WHATS_NEW_SEEN_VERSION, s.whatsNewSeenVersion)
            .putBoolean(K.WHATS_NEW_DISMISSED_FOREVER, s.whatsNewDismissedForever)
            .putBoolean(K.SERVER_PROMPT_ENABLED, s.serverPromptEnabled)
            .commit()
    }

    private companion object {
        /**
         * The file name and the key strings are what is on disk: changing one makes read() fall
         * back to defaults for the affected values.
         */
        const val FILE = "carbcam_settings"
        // Two fields have no key in SharedSettingsKeys.
        const val RESULT_DESIGN = "result_design"
        const val NEARBY_RADIUS_KM = "nearby_radius_km"
    }
}
