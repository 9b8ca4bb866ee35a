package de.be10.carbcam.shared.util

/**
 * Cross-platform referral constants.
 */
object SharedReferral {
    /// Referral bonus in scans.
    const val BONUS_SCANS: Int = 50
}
