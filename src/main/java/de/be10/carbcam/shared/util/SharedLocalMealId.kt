package de.be10.carbcam.shared.util

import kotlin.random.Random

/**
 * Shared local meal ID helpers.
 *
 * IDs are a prefix (`local-` or `pending-`) followed by 16 random hex characters.
 */
object SharedLocalMealId {
    const val LOCAL_NS_URL = "local://carbcam"
    const val LOCAL_ID_PREFIX = "local-"
    const val PENDING_ID_PREFIX = "pending-"

    fun isLocalId(id: String?): Boolean = id?.startsWith(LOCAL_ID_PREFIX) == true
    fun isPendingId(id: String?): Boolean = id?.startsWith(PENDING_ID_PREFIX) == true

    fun newLocalId(): String = LOCAL_ID_PREFIX + randomHex16()

    fun newPendingId(): String = PENDING_ID_PREFIX + randomHex16()

    private fun randomHex16(): String {
        val bytes = Random.nextBytes(8)
        // Masking with 0xFF maps negative bytes to 0..255 and padStart keeps two digits each, so 8
        // bytes always give 16 hex characters, e.g. byte -1 gives "ff".
        return bytes.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }
}
