/*
 * Defines the string keys under which app settings are stored, as compile-time constants grouped
 * by topic. allKeys returns a fixed subset of them that is processed together. Every key in that
 * list is one of the constants declared here. Most connection, UI, AI, BG-quality, statistics,
 * reminder and goal keys are in the list. Runtime bookkeeping (quotas, review throttling, stay
 * anchors, snooze and last-shown times) and developer switches are left out. Each value is the
 * stored name itself, so changing a string means values saved under the old string are no longer
 * found through the constant.
 */
package de.be10.carbcam.shared.util

/**
 * Schlüssel der App-Einstellungen. [allKeys] liefert die Auswahl der Keys,
 * die gemeinsam verarbeitet werden (nicht alle Konstanten dieses Objekts).
 */
object SharedSettingsKeys {
  // ── Nightscout-Verbindung ────────────────────────────────────────────────────
  const val NS_URL = "ns_url"
  const val USE_10BE = "use_10be"
  const val SUBDOMAIN = "subdomain"
  const val SUBDOMAIN_PORT = "subdomain_port"
  /**
   * API_SECRET, NS_ACCESS_TOKEN, LOCAL_INSTALL_TOKEN and AI_API_KEY are all in allKeys, so
   * whatever processes that list also handles these credential values.
   */
  const val API_SECRET = "api_secret"
  const val NS_UNITS = "ns_units"
  const val NS_UNITS_OVERRIDE = "ns_units_override"
  const val NS_API_VERSION = "ns_api_version"
  const val NS_ACCESS_TOKEN = "ns_access_token"
  const val USE_NIGHTSCOUT = "use_nightscout"
  const val LOCAL_INSTALL_TOKEN = "local_install_token"
  const val NS_SETUP_SHOWN = "ns_setup_shown"
  /**
   * Unlike the Nightscout keys around it, DISABLE_CACHE_ON_BYOK is not in allKeys.
   */
  const val DISABLE_CACHE_ON_BYOK = "disable_cache_on_byok"
  const val SAVE_CARBS_TO_NS = "save_carbs_to_ns"
  /**
   * The stored string ends in "_enabled" although the constant name does not. In allKeys it is
   * grouped with the meal-reminder keys.
   */
  const val BOLUS_REMINDER = "bolus_reminder_enabled"

  // ── UI / Lokalisierung / Theme ───────────────────────────────────────────────
  const val TAB_BOTTOM = "tab_bottom"
  const val LANG = "lang"
  const val THEME = "theme"
  const val SHOW_SCAN_TIPS = "show_scan_tips"
  const val SHOW_AI_ANALYSIS_INFO = "show_ai_analysis_info"
  const val AAPS_PACKAGE_OVERRIDE = "aaps_package_override"
  const val SWAP_SAVE_BOLUS_BUTTONS = "swap_save_bolus_buttons"
  const val LOOP_TARGET_APP = "loop_target_app"
  /**
   * Not in allKeys, unlike LOOP_TARGET_APP and AAPS_PACKAGE_OVERRIDE in this group.
   */
  const val LOOP_SHARE_BUTTONS_ENABLED = "loop_share_buttons_enabled"
  const val ONBOARDING_DONE = "onboarding_done"
  const val LANGUAGE_PICKED = "language_picked"

  // ── AI / KI-Analyse ──────────────────────────────────────────────────────────
  const val AI_API_KEY = "claude_api_key"
  /**
   * The stored string of AI_API_KEY above does not match its constant name. The string identifies
   * the stored value, so renaming it would leave existing values unreachable through this
   * constant.
   */
  const val AI_PROVIDER = "ai_provider"
  const val AI_MODEL = "ai_model"
  const val PRO_ANALYSE = "pro_analyse"
  const val AB_COMPARE_ENABLED = "ab_compare_enabled"
  const val BG_ANALYSIS_ENABLED = "bg_analysis_enabled"
  const val SERVER_PROMPT_ENABLED = "server_prompt_enabled"

  // ── BG-Cache / Health / Qualitäts-Schwellen ─────────────────────────────────
  const val BG_CACHE_SERVER = "bg_cache_server_enabled"
  /**
   * Both this iOS key name and BG_CACHE_SERVER are in allKeys, so a value stored under either name
   * is covered when that list is processed.
   */
  const val BG_CACHE_SERVER_IOS_LEGACY = "bg_cache_server" // älterer Key-Name der iOS-App
  const val BG_QUALITY_GOOD_HIGH = "bg_quality_good_high"
  const val BG_QUALITY_OK_HIGH = "bg_quality_ok_high"
  const val BG_QUALITY_GOOD_LOW = "bg_quality_good_low"
  const val BG_QUALITY_OK_LOW = "bg_quality_ok_low"
  /**
   * HEALTH_SYNC is not in allKeys. LAST_KNOWN_INSTALL_ID below is, listed after the feedback keys.
   */
  const val HEALTH_SYNC = "health_sync"
  const val LAST_KNOWN_INSTALL_ID = "last_known_install_id"

  // ── Feedback / Beta / Speichern ─────────────────────────────────────────────
  const val FB_EMAIL = "fb_email"
  const val FB_REPLY_EMAIL = "fb_reply_email"
  const val BETA_OK = "beta_ok"
  const val SAVE_TO_GALLERY = "save_to_gallery"
  const val SAVE_LOCATION = "save_location"
  const val SIMILARITY_THRESHOLD = "similarity_threshold"
  const val KI_CALIBRATION = "ki_calibration"

  // ── What's New / Usage-Analytics / Stats-Seite ──────────────────────────────
  const val ANALYTICS_CONSENT = "analytics_consent"
  const val WHATS_NEW_SEEN_VERSION = "whats_new_seen_version"
  const val WHATS_NEW_DISMISSED_FOREVER = "whats_new_dismissed_forever"
  const val STATS_ENABLED_KEYS = "stats_enabled_keys"
  const val STATS_BAR_ENABLED_KEYS = "stats_bar_enabled_keys"
  const val STATS_CATEGORY_USE_WINDOW = "stats_category_use_window"
  const val STATS_NUTRIENT_TOGGLES = "stats_nutrient_toggles"
  const val STATS_LAST_PAGE = "stats_last_page"
  const val STATS_RANGE = "stats_range"
  /**
   * The stored string has no "usage" prefix. This key and USAGE_EVENTS_JSON_IOS_LEGACY both appear
   * in allKeys.
   */
  const val USAGE_EVENTS_JSON = "events_json"
  const val USAGE_EVENTS_JSON_IOS_LEGACY = "carbcam_usage_events"

  // ── Meal-Reminder / Engagement / Mahlzeit-Fragen ────────────────────────────
  const val MEAL_REMINDER = "meal_reminder_enabled"
  const val MEAL_REMINDER_MIN_CARBS = "meal_reminder_min_carbs"
  const val ENGAGEMENT_REMINDER = "engagement_reminder"
  const val MEALTIME_QUESTION_REMINDER = "mealtime_question_reminder"
  const val GROUP_SCANS_ENABLED = "group_scans_enabled"
  const val GROUP_SCANS_WINDOW_MIN = "group_scans_window_min"
  const val MEAL_OFFSET_MIN = "meal_offset_min"

  // ── Quellen-/Tagesziel-Settings ─────────────────────────────────────────────
  const val CARB_WARN_LIMIT = "carb_warn_limit"
  const val DAILY_KH_GOAL = "daily_kh_goal"
  const val DAILY_KCAL_GOAL = "daily_kcal_goal"
  const val DAILY_FAT_GOAL = "daily_fat_goal"
  const val DAILY_PROTEIN_GOAL = "daily_protein_goal"
  const val PERSONAL_CARB_SAMPLES = "personal_carb_samples"
  const val INSIGHTS_DISMISSED = "insights_dismissed"

  // ── Internals ───────────────────────────────────────────────────────────────
  const val PRE_ADAPT_STATE = "pre_adapt_state"
  /**
   * Although it sits in the internals group, the doctor-profile pair is in allKeys.
   * PRE_ADAPT_STATE above is not.
   */
  const val DOCTOR_PROFILE_SNAPSHOT = "doctor_profile_snapshot"
  const val DOCTOR_PROFILE_CHANGE_AT = "doctor_profile_change_at"
  /**
   * None of the four engagement-quota keys is in allKeys.
   */
  const val ENGAGEMENT_QUOTA_REMAINING = "engagement_quota_remaining"
  const val ENGAGEMENT_QUOTA_LIMIT = "engagement_quota_limit"
  const val ENGAGEMENT_QUOTA_IS_SUB = "engagement_quota_is_sub"
  const val ENGAGEMENT_QUOTA_PERIOD_END = "engagement_quota_period_end"

  // ── Entwickler-Schalter ─────────────────────────────────────────────────────
  const val DEV_FORCE_NO_CACHE = "dev_force_no_cache"
  /**
   * Neither developer switch is in allKeys.
   */
  const val DEV_LEAN_FIELDS = "dev_lean_fields"

  // ── Review-Prompt-Drosselung ────────────────────────────────────────────────
  const val REVIEW_SCAN_COUNT = "review_scan_count"
  /**
   * None of the review-prompt throttling keys is in allKeys.
   */
  const val REVIEW_LAST_SCAN_ID = "review_last_scan_id"
  const val REVIEW_PROMPTS_SHOWN = "review_prompts_shown"
  const val REVIEW_FIRST_PROMPT_AT = "review_first_prompt_at"
  const val REVIEW_DISABLED = "review_disabled"

  // ── Restaurant-Erinnerung (Standort-Nudge) ───────────────────────────────────
  const val RESTAURANT_REMINDER_ENABLED = "restaurant_reminder_enabled"
  const val RESTAURANT_REMINDER_DWELL_MIN = "restaurant_reminder_dwell_min"
  /**
   * The home position and radius keys are in allKeys. The stay anchor, last-fired and snooze keys
   * further down are not.
   */
  const val RESTAURANT_REMINDER_HOME_LAT = "restaurant_reminder_home_lat"
  const val RESTAURANT_REMINDER_HOME_LNG = "restaurant_reminder_home_lng"
  const val RESTAURANT_REMINDER_HOME_RADIUS_M = "restaurant_reminder_home_radius_m"
  const val RESTAURANT_REMINDER_BLOCKED_POIS = "restaurant_reminder_blocked_pois"

  // Anker des aktuellen Aufenthalts.
  const val RESTAURANT_REMINDER_ANCHOR_LAT = "restaurant_reminder_anchor_lat"
  /**
   * None of the four anchor keys is in allKeys.
   */
  const val RESTAURANT_REMINDER_ANCHOR_LNG = "restaurant_reminder_anchor_lng"
  const val RESTAURANT_REMINDER_ANCHOR_FIRST_MS = "restaurant_reminder_anchor_first_ms"
  const val RESTAURANT_REMINDER_ANCHOR_LAST_MS = "restaurant_reminder_anchor_last_ms"
  // Zustand der ausgelösten Erinnerungen
  const val RESTAURANT_REMINDER_LAST_FIRED_KEY = "restaurant_reminder_last_fired_key"
  /**
   * Neither the last-fired key nor the snooze deadline is in allKeys.
   */
  const val RESTAURANT_REMINDER_SNOOZE_UNTIL_MS = "restaurant_reminder_snooze_until_ms"
  // Letzter App-Öffnen-Zeitpunkt.
  const val LAST_APP_OPEN_MS = "last_app_open_ms"
  // Mahlzeit-Frage: zuletzt gezeigter Slot und Zeitpunkt.
  const val MEALTIME_QUESTION_LAST_SLOT = "mealtime_question_last_slot"
  /**
   * This key, MEALTIME_QUESTION_LAST_SLOT and LAST_APP_OPEN_MS are outside allKeys. allKeys builds
   * a new list with listOf on every call. Its order follows the topic groups only roughly; for
   * example, BOLUS_REMINDER comes after the meal-reminder keys rather than with the Nightscout
   * group. A constant added to this object is not in that list until it is added to allKeys by
   * hand.
   */
  const val MEALTIME_QUESTION_LAST_MS = "mealtime_question_last_ms"
  /**
   * Die gemeinsam verarbeitete Auswahl an Einstellungs-Keys; nicht jede
   * Konstante dieses Objekts ist enthalten.
   */
  fun allKeys(): List<String> = listOf(
    NS_URL, USE_10BE, SUBDOMAIN, SUBDOMAIN_PORT, API_SECRET,
    NS_UNITS, NS_UNITS_OVERRIDE, NS_API_VERSION,
    NS_ACCESS_TOKEN, USE_NIGHTSCOUT, LOCAL_INSTALL_TOKEN,
    NS_SETUP_SHOWN, SAVE_CARBS_TO_NS,
    TAB_BOTTOM, LANG, THEME, SHOW_SCAN_TIPS, SHOW_AI_ANALYSIS_INFO,
    ONBOARDING_DONE, LANGUAGE_PICKED,
    AI_API_KEY, AI_PROVIDER, AI_MODEL, PRO_ANALYSE,
    AB_COMPARE_ENABLED, BG_ANALYSIS_ENABLED,
    BG_CACHE_SERVER, BG_CACHE_SERVER_IOS_LEGACY,
    BG_QUALITY_GOOD_HIGH, BG_QUALITY_OK_HIGH, BG_QUALITY_GOOD_LOW, BG_QUALITY_OK_LOW,
    FB_EMAIL, FB_REPLY_EMAIL, BETA_OK, SAVE_TO_GALLERY, SAVE_LOCATION,
    SIMILARITY_THRESHOLD, KI_CALIBRATION,
    LAST_KNOWN_INSTALL_ID,
    AAPS_PACKAGE_OVERRIDE, SWAP_SAVE_BOLUS_BUTTONS, LOOP_TARGET_APP,
    SERVER_PROMPT_ENABLED,
    ANALYTICS_CONSENT,
    WHATS_NEW_SEEN_VERSION, WHATS_NEW_DISMISSED_FOREVER,
    STATS_ENABLED_KEYS, STATS_BAR_ENABLED_KEYS,
    STATS_CATEGORY_USE_WINDOW, STATS_NUTRIENT_TOGGLES, STATS_LAST_PAGE, STATS_RANGE,
    USAGE_EVENTS_JSON, USAGE_EVENTS_JSON_IOS_LEGACY,
    MEAL_REMINDER, MEAL_REMINDER_MIN_CARBS, BOLUS_REMINDER,
    ENGAGEMENT_REMINDER, MEALTIME_QUESTION_REMINDER,
    GROUP_SCANS_ENABLED, GROUP_SCANS_WINDOW_MIN,
    MEAL_OFFSET_MIN,
    // Quellen-/Tagesziele + Insights
    CARB_WARN_LIMIT, DAILY_KH_GOAL, DAILY_KCAL_GOAL, DAILY_FAT_GOAL, DAILY_PROTEIN_GOAL,
    PERSONAL_CARB_SAMPLES, INSIGHTS_DISMISSED,
    DOCTOR_PROFILE_SNAPSHOT, DOCTOR_PROFILE_CHANGE_AT,
    // Restaurant-Erinnerung (Standort)
    RESTAURANT_REMINDER_ENABLED, RESTAURANT_REMINDER_DWELL_MIN,
    RESTAURANT_REMINDER_BLOCKED_POIS,
    RESTAURANT_REMINDER_HOME_LAT, RESTAURANT_REMINDER_HOME_LNG, RESTAURANT_REMINDER_HOME_RADIUS_M,
  )
}
