package de.be10.carbcam.shared.api

import de.be10.carbcam.shared.util.SharedI18n
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInfo(
    val plan: String = "free",
    val status: String = "active",
    val provider: String? = null,
    val limit: Int = 0,
    val used: Int = 0,
    val remaining: Int = 0,
    val warn_at: Int? = null,
    val bonus_credits: Int = 0,
    val base_limit: Int = 0,
    val current_period_start: String? = null,
    val current_period_end: String? = null,
    val cancel_at_period_end: Boolean = false,
    val canceled_at: String? = null,
    val trial_end: String? = null,
    val price_label: String? = null,
    val blocked: Boolean = false,
    val blocked_reason: String? = null,
    val price_per_analysis_cents: Int? = null,
    val topup_prices_cents: Map<String, Int>? = null,
    val is_10be_bonus: Boolean = false,
    val has_tenbe_addon: Boolean = false,
    val tenbe_addon_limit: Int = 0,
    val tenbe_addon_used: Int = 0,
    val tenbe_addon_remaining: Int = 0,
    val pack_monthly_limit: Int? = null,
    val pending_pack_size: Int? = null,
    val pending_takes_effect_at: String? = null,
    val is_paused: Boolean = false,
    val is_canceled: Boolean = false,
    val paused_resumes_at: String? = null,
    val total_scans: Int = 0,
    val prompt_builder: Int = 0,
    val ai_models_version: Int = 0,
) {
    /**
     * Monatliche Freikontingent-Anzeige in der UI:
     *  - `pack_monthly_limit`, wenn > 0
     *  - sonst `base_limit`, wenn > 0
     *  - Fallback `limit`
     */
    val displayLimit: Int
        get() = pack_monthly_limit?.takeIf { it > 0 }
            ?: base_limit.takeIf { it > 0 }
            ?: limit

    /**
     * Verbleibende Bonus-Credits: `bonus_credits` abzüglich des Verbrauchs, der über
     * das Plan-Limit hinausgeht. Als Plan-Limit gilt `base_limit` (wenn > 0),
     * sonst `displayLimit`. Nie negativ.
     */
    val bonusRemaining: Int
        get() {
            // Example: base_limit 30, used 35, bonus_credits 10 gives overPlan 5 and 5 bonus
            // credits left. Usage within the plan limit never consumes bonus.
            val planLimit = if (base_limit > 0) base_limit else displayLimit
            val overPlan = (used - planLimit).coerceAtLeast(0)
            return (bonus_credits - overPlan).coerceAtLeast(0)
        }

    val planLabel: String
        get() = when {
            plan == "tenbe" -> "10be"
            // Only these exact plan values are recognised. Any other non-blank plan is shown as a
            // pack.
            plan == "free" || plan.isBlank() -> "Kein Abo"
            else -> "Analysen-Pack"
        }

    fun isActive() = status == "active" || status == "trialing"
    /**
     * An active "tenbe" plan does not count as a paid subscription.
     */
    fun isPaidSubscription() = isActive() && plan != "free" && plan != "tenbe"
    fun isCancelled() = cancel_at_period_end || status == "cancelled"
    fun isTrialing() = status == "trialing"
    fun isPastDue() = status == "past_due"
    fun isFreeOnly() = status == "none"
    val hasQuota: Boolean get() = limit > 0
    val showsUsageCount: Boolean get() = limit > 0

    // --- Analysen-Zähler (X/Y) ---

    val quotaPercent: Float get() = if (limit > 0) used.toFloat() / limit else 0f

    /**
     * Warnung sobald `used >= warn_at`. null = keine Warnung.
     */
    fun isNearLimit(): Boolean {
        val w = warn_at ?: return false
        return used >= w
    }

    /**
     * Analysen-Kontingent aufgebraucht: weder das Basis-Kontingent noch Bonus-Credits
     * noch ein 10be-Add-on decken eine weitere Analyse ab.
     */
    fun isQuotaExhausted(): Boolean {
        // Without a positive limit there is no counter, so this never reports exhausted.
        if (limit <= 0) return false
        val baseCovers = base_limit > 0 && used < base_limit
        // Any positive bonus_credits counts as cover, whatever has been used.
        val bonusCovers = bonus_credits > 0
        val tenbeCovers = has_tenbe_addon && tenbe_addon_remaining > 0
        return !baseCovers && !bonusCovers && !tenbeCovers
    }

    /** Laufendes Trial, das nicht gekündigt ist. */
    val isTrialWithActiveSub: Boolean get() = isTrialing() && !isCancelled()

    /**
     * Warnung ab `warn_at` (nur wenn > 0), sonst ab 80 % vom Limit (mindestens 1).
     * Unterdrückt im aktiven Trial sowie wenn bereits die kritische oder erschöpfte
     * Stufe greift, damit höchstens ein Banner erscheint.
     */
    val isQuotaWarning: Boolean get() {
        if (limit <= 0) return false
        // Spezifischere Stufen haben Vorrang → hier schweigen, sonst doppelte Banner.
        if (isQuotaCritical || isQuotaExhausted()) return false
        // Trial → kein Quota-Banner
        if (isTrialWithActiveSub) return false
        // A warn_at of 0 or less is ignored. Example: limit 10 gives threshold 8. With limit 1,
        // 0.8 truncates to 0, so the floor of 1 keeps a fresh quota from warning.
        val threshold = (warn_at?.takeIf { it > 0 } ?: (limit * 0.8f).toInt().coerceAtLeast(1))
        return used >= threshold
    }

    /** "Nur noch X" — höchstens eine Analyse bis zum Limit übrig. */
    val isQuotaCritical: Boolean get() {
        if (limit <= 0) return false
        if (isQuotaExhausted()) return false
        if (isTrialWithActiveSub) return false
        // Example: limit 10 turns critical from used 9. The exhausted case is checked first, so
        // only one of the two stages applies.
        return used >= limit - 1
    }

    // Preis-Formatierung in Euro (Cents → "8,00 €")
    fun formatEuro(cents: Int?): String? {
        if (cents == null) return null
        val sign = if (cents < 0) "-" else ""
        val abs = kotlin.math.abs(cents)
        val euros = abs / 100
        val rest = abs % 100
        // Pads cents to two digits. Example: 805 gives "8,05 €" and -5 gives "-0,05 €".
        val restStr = if (rest < 10) "0$rest" else "$rest"
        return "$sign$euros,$restStr \u20AC"
    }

    /** Abo-Preis = price_per_analysis_cents × analyses; null ohne Preis pro Analyse. */
    fun subscriptionPriceCents(analyses: Int): Int? {
        val perAnalysis = price_per_analysis_cents ?: return null
        return perAnalysis * analyses
    }

    /** Trial nur anzeigen, solange unter 15 Analysen verbraucht sind. */
    val isTrialingDisplay: Boolean get() = isTrialing() && used < 15

    // Status-Label für Abo-Anzeige. Kündigung hat Vorrang vor Trial.
    val statusLabel: String get() = when {
        blocked -> SharedI18n.statusBlocked
        // Cancellation beats trial only while the status is still active or trialing. A plain
        // "cancelled" status falls through to its own branch below.
        isCancelled() && isActive() -> SharedI18n.statusCancelled
        isPastDue() -> SharedI18n.statusPaymentDue
        isTrialingDisplay -> SharedI18n.statusTrialing
        status == "expired" -> SharedI18n.statusExpired
        status == "cancelled" -> SharedI18n.statusCancelled
        isActive() -> SharedI18n.statusActive
        isFreeOnly() -> SharedI18n.statusFree
        else -> status
    }

    // Status-Farbe für UI. Trial → cyan, Kündigung → amber
    val statusColor: String get() = when {
        // Blocked and past-due come before cancellation, so a cancelled subscription with a
        // payment problem still shows red.
        blocked -> "red"; isPastDue() -> "red"; isCancelled() -> "amber"; isTrialingDisplay -> "cyan"
        status == "expired" -> "red"
        isActive() -> "green"; isFreeOnly() -> "cyan"; else -> "muted"
    }
}
