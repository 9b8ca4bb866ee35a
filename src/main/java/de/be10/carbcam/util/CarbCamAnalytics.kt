package de.be10.carbcam.util

import android.app.Application
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Google Analytics 4 via Firebase Analytics.
 *
 * Data-minimisation rules:
 *  - Logged params are short, sanitized identifiers only (see [sanitizeProvider] and [key]).
 *
 * Opt-in:
 *  - [init] disables collection; [setConsent] calls `FirebaseAnalytics.setAnalyticsCollectionEnabled`
 *    to flip it at runtime.
 *  - Every event helper is a no-op until consent is granted or while Firebase Analytics is unset.
 */
object CarbCamAnalytics {

    /**
     * init() returns early after its first call, so fa and the disabled-collection default are set
     * once.
     */
    @Volatile private var initialized = false
    @Volatile private var consentGranted = false

    /**
     * Null until init(). Every helper calls through fa?, so events logged before init are dropped
     * without error.
     */
    private var fa: FirebaseAnalytics? = null

    /**
     * One-time init — always safe to call (idempotent). Collection starts DISABLED.
     * Call [setConsent] after init to apply the user's stored preference.
     */
    fun init(app: Application) {
        if (initialized) return
        initialized = true
        fa = Firebase.analytics
        fa?.setAnalyticsCollectionEnabled(false) // off until consent is applied
    }

    /**
     * Apply the user's consent preference.
     * Must call [init] first. Safe to call multiple times.
     */
    fun setConsent(granted: Boolean) {
        // The flag is stored even when fa is still null. Events are then gated correctly, but
        // Firebase's collection setting is not changed until setConsent runs again after init.
        consentGranted = granted
        fa?.setAnalyticsCollectionEnabled(granted)
    }

    // ── Event helpers — no-ops if not inited or consent not granted ──────────

    /** scan_completed — sanitized provider name and success flag. */
    fun logScanCompleted(provider: String, success: Boolean) {
        // The consent check comes before the Bundle is built, so nothing is allocated or sent
        // while consent is off.
        if (!consentGranted) return
        fa?.logEvent("scan_completed", Bundle().apply {
            // The provider is only lowercased, trimmed and capped at 40 chars, so spaces and
            // punctuation survive. Blank input becomes "unknown".
            putString("provider", sanitizeProvider(provider))
            // Sent as the string "true" or "false", not as a boolean param.
            putString("success",  if (success) "true" else "false")
        })
    }

    /** byok_used — sanitized provider name. */
    fun logByokUsed(provider: String) {
        if (!consentGranted) return
        fa?.logEvent("byok_used", Bundle().apply {
            putString("provider", sanitizeProvider(provider))
        })
    }

    /** paywall_shown — source identifier of the paywall. */
    fun logPaywallShown(source: String) {
        if (!consentGranted) return
        fa?.logEvent("paywall_shown", Bundle().apply {
            // Unlike the key()-based helpers, source is only truncated, so case and symbols are
            // kept.
            putString("source", source.take(40)) // capped at 40 chars
        })
    }

    /** purchase_completed — product id and, if given, the pack size. */
    fun logPurchaseCompleted(productId: String, packSize: Int?) {
        if (!consentGranted) return
        fa?.logEvent("purchase_completed", Bundle().apply {
            // Capped at 100 chars and otherwise sent as given, without key() normalisation.
            putString("product_id", productId.take(100))
            // The param is left out when packSize is null, rather than sent as 0.
            if (packSize != null) putInt("pack_size", packSize)
        })
    }

    /** meal_saved — target the meal was saved to. */
    fun logMealSaved(target: String) {
        if (!consentGranted) return
        fa?.logEvent("meal_saved", Bundle().apply {
            // key() lowercases and trims, turns each run of other chars into one underscore, caps
            // at 40, and maps blank to "unknown". Example: " Nightscout-Upload! " gives
            // "nightscout_upload_". An all-symbol input gives "_", not "unknown".
            putString("target", key(target))
        })
    }

    /** scan_failed — error category only, no message text. */
    fun logScanFailed(category: String) {
        if (!consentGranted) return
        fa?.logEvent("scan_failed", Bundle().apply {
            putString("category", key(category))
        })
    }

    /** nightscout_configured — no parameters. */
    fun logNightscoutConfigured() {
        if (!consentGranted) return
        fa?.logEvent("nightscout_configured", Bundle())
    }

    /** free_limit_hit — source identifier. */
    fun logFreeLimitHit(source: String) {
        if (!consentGranted) return
        fa?.logEvent("free_limit_hit", Bundle().apply {
            putString("source", key(source))
        })
    }

    /**
     * correction_applied — which bucket was corrected and in which direction.
     * No carb values, no food metadata — data-minimisation.
     */
    fun logCorrectionApplied(bucket: String, direction: String) {
        if (!consentGranted) return
        fa?.logEvent("correction_applied", Bundle().apply {
            putString("bucket",    key(bucket))
            putString("direction", key(direction))
        })
    }

    /** reanalyze_used — no parameters. */
    fun logReanalyzeUsed() {
        if (!consentGranted) return
        fa?.logEvent("reanalyze_used", Bundle())
    }

    /** share_used — share target identifier. */
    fun logShareUsed(target: String) {
        if (!consentGranted) return
        fa?.logEvent("share_used", Bundle().apply {
            putString("target", key(target))
        })
    }

    /** aaps_opened — where AAPS was opened from. */
    fun logAapsOpened(from: String) {
        if (!consentGranted) return
        fa?.logEvent("aaps_opened", Bundle().apply {
            putString("from", key(from))
        })
    }

    /** referral_shared — no code/params is logged. */
    fun logReferralShared() {
        if (!consentGranted) return
        fa?.logEvent("referral_shared", Bundle())
    }

    /** referral_redeemed — no code/rewards are logged. */
    fun logReferralRedeemed() {
        if (!consentGranted) return
        fa?.logEvent("referral_redeemed", Bundle())
    }

    /** onboarding_step — step identifier and whether it was completed. */
    fun logOnboardingStep(step: String, completed: Boolean) {
        if (!consentGranted) return
        fa?.logEvent("onboarding_step", Bundle().apply {
            putString("step",      key(step))
            putString("completed", if (completed) "true" else "false")
        })
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    /** Lowercased, trimmed, max 40 chars; "unknown" if blank. */
    private fun sanitizeProvider(p: String): String =
        p.lowercase().trim().take(40).ifBlank { "unknown" }

    /** GA4-valid param value: lowercase alphanumeric + underscores, max 40 chars. */
    private fun key(v: String): String =
        v.lowercase().trim().replace(Regex("[^a-z0-9_]+"), "_").take(40).ifBlank { "unknown" }
}
