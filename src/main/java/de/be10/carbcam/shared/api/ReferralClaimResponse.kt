/*
 * Reply to a referral claim; fields missing from the JSON decode as an empty status and a null
 * owner_masked.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralClaimResponse(
    val status: String = "",
    val owner_masked: String? = null,
)
