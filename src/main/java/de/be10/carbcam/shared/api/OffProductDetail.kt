/*
 * Serializable product details; property names double as the serialized keys.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let any key be absent when decoding.
 */
@Serializable
data class OffProductDetail(
    val product_name: String? = null,
    val brands: String? = null,
    val quantity: String? = null,
    val image_front_url: String? = null,
    val nutriments: OffNutriments? = null,
)
