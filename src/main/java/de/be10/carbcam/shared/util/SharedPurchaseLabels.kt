package de.be10.carbcam.shared.util

/**
 * Pure classification of purchase-log types. The shared layer only emits a
 * stable key, so wording stays per-platform while classification is single.
 */
object SharedPurchaseLabels {

    /** Stable localizable key per purchase-log `type` (host maps key -> text). */
    enum class LabelKey { SUB_CREATED, SUB_CANCELLED, SUB_RENEWED, CREDIT_ADMIN, CREDIT_BONUS, CREDIT_TOPUP }

    /** Canonical key for a purchase type, or null for types without a label. */
    fun labelKeyForType(type: String): LabelKey? = when (type) {
        "subscription_created", "initial_buy" -> LabelKey.SUB_CREATED
        "subscription_renewed", "renewal" -> LabelKey.SUB_RENEWED
        "subscription_cancelled", "cancel" -> LabelKey.SUB_CANCELLED
        "admin" -> LabelKey.CREDIT_ADMIN
        "bonus" -> LabelKey.CREDIT_BONUS
        "topup" -> LabelKey.CREDIT_TOPUP
        else -> null
    }

    /** True for subscription-lifecycle types (created, cancelled, renewed). */
    fun isLifecycleEvent(type: String): Boolean {
        val key = labelKeyForType(type)
        // This goes through the label mapping, so the alias spellings "initial_buy", "renewal" and
        // "cancel" also count. Unknown types map to null and give false.
        return key == LabelKey.SUB_CREATED || key == LabelKey.SUB_CANCELLED || key == LabelKey.SUB_RENEWED
    }
}
