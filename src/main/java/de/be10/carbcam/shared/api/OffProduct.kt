/*
 * Serializable lookup result; both fields default to null when absent.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class OffProduct(
    val status: Int? = null,
    val product: OffProductDetail? = null,
)
