/*
 * Serializable config in which every field has a default, so input lacking any key still decodes.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class BonusBundleConfig(
    val credits: Int = 0,
    val price_eur_cents: Int = 0,
    val product_id: String = "",
)
