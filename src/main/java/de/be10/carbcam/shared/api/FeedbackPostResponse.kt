/*
 * Reply to a feedback post; every field is nullable and defaults to null.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackPostResponse(
    val id: Long? = null,
    val error: String? = null,
    val detail: String? = null,
    val updated: Boolean? = null,
)
