/*
 * Holds one purchase record for kotlinx serialization; absent optional fields decode as zero or
 * null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseEntry(
    val ts: String,
    val type: String,
    val credits_or_analyses: Int = 0,
    val price_cents: Int = 0,
    val plan: String? = null,
    val stripe_id: String? = null,
    val byok: Int = 0
)
