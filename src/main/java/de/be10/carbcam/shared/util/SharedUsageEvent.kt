package de.be10.carbcam.shared.util

import kotlinx.serialization.Serializable

/**
 * Ein einzelnes Call-Ereignis fuer die lokale Nutzungs-History.
 */
@Serializable
data class SharedUsageEvent(
    /** Call-Timestamp (Epoch-ms UTC). */
    val timestampMs: Long,
    /** Provider als normalisierter Anzeige-Name (siehe [SharedUsageHistoryLogic.normalizeProvider]). */
    val provider: String,
    /** Call-Typ. */
    val type: String,
    /** true = eigener API-Key (BYOK). */
    val byok: Boolean = false,
)
