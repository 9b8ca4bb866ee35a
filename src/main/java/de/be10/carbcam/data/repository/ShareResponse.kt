/*
 * Serializable share reply; every field has a default, so absent keys still decode.
 */
package de.be10.carbcam.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ShareResponse(val ok: Boolean=false, val error: String?=null, val shared_meals: List<SharedMeal> = emptyList())
