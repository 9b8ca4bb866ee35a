/*
 * Kotlinx-serializable config payload; fields missing from input decode as null, or as 0 for the
 * price.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class TopupConfigResponse(
    val packs: TopupPacksConfig? = null,
    val price_per_analysis: Int = 0,
    val bonus_bundles: List<BonusBundleConfig>? = null,
)
