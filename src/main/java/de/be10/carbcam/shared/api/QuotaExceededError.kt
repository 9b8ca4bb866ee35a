package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Error body of a request refused for quota; `error` is "quota_exceeded". */
@Serializable
data class QuotaExceededError(
    val error: String,
    val message: String? = null,
    val used: Int? = null,
    val limit: Int? = null,
)
