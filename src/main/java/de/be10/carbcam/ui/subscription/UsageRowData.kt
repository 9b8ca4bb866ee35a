package de.be10.carbcam.ui.subscription

/**
 * Eine Zeile des Nutzungsprotokolls (Zeitpunkt, Anbieter, Art, BYOK-Kennzeichen, Credits).
 */
internal data class UsageRowData(val timestampMs: Long, val provider: String, val type: String, val byok: Boolean, val credits: Int = 1)
