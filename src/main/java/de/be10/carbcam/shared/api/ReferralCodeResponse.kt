/*
 * Reply with a referral code and its counts; fields missing from the JSON decode as an empty code
 * and zeros.
 */
package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralCodeResponse(
    val code: String = "",
    val total_activated: Int = 0,
    val earned_credits: Int = 0,
)
