package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Header-Snapshot des Abo-Status.
 *
 * Fehlende Werte = null.
 */
@Serializable
data class SubscriptionHeaderSnapshot(
    val plan: String? = null,
    val status: String? = null,
    val limit: Int? = null,
    val used: Int? = null,
    val remaining: Int? = null,
    val warn_at: Int? = null,
    val bonus_credits: Int? = null,
    val base_limit: Int? = null,
    val period_start: String? = null,
    val period_end: String? = null,
    val cancel_at_period_end: Boolean? = null,
    val canceled_at: String? = null,
    val trial_end: String? = null,
    val price_label: String? = null,
    val has_tenbe_addon: Boolean? = null,
    val tenbe_addon_limit: Int? = null,
    val tenbe_addon_used: Int? = null,
    val tenbe_addon_remaining: Int? = null,
)
