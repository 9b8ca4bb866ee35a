package de.be10.carbcam.shared.api

import kotlinx.serialization.Serializable

/** Body of a referral claim: the code the user typed. */
@Serializable
data class ReferralClaimRequest(
    val code: String,
)
