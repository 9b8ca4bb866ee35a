/*
 * Serializable search result where the count and product list both default to null, so either may
 * be absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class OffSearchResponse(
    val count: Int? = null,
    val products: List<OffProductDetail>? = null,
)
