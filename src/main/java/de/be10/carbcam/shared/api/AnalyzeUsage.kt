/*
 * Holds four optional token counts, each decoded through LenientInt; a key absent from the input
 * leaves that count null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeUsage(
    @Serializable(with = LenientInt::class) val input_tokens: Int? = null,
    @Serializable(with = LenientInt::class) val output_tokens: Int? = null,
    @Serializable(with = LenientInt::class) val cache_read_input_tokens: Int? = null,
    @Serializable(with = LenientInt::class) val cache_creation_input_tokens: Int? = null,
)
