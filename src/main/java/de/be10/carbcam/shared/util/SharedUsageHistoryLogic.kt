package de.be10.carbcam.shared.util

/**
 * Pure Logik fuer die Call-History.
 *
 * Jeder Call erzeugt ein [SharedUsageEvent]. Events werden gecappt ([MAX_EVENTS])
 * vorne an eine lokale Liste gehaengt (neueste zuerst). Ist die Liste voll, fallen
 * die aeltesten heraus.
 */
object SharedUsageHistoryLogic {

    /** Max Events in der lokalen History. */
    const val MAX_EVENTS = 200

    /** Mappt Provider-Slugs und -Namen auf einheitliche Anzeige-Namen; null oder leer ergibt "-",
     *  unbekannte Werte bleiben unveraendert. */
    fun normalizeProvider(raw: String?): String? {
        // Blank strings such as "  " also map to "-".
        if (raw.isNullOrBlank()) return "-"
        // Matching ignores case, but unknown values come back with their original casing.
        return when (raw.lowercase()) {
            "gemini", "google"          -> "Gemini"
            "openai", "chatgpt"         -> "ChatGPT"
            "anthropic", "claude"       -> "Claude"
            else                        -> raw
        }
    }

    /**
     * Prependet [new] an [current] und cappt die Liste auf [maxEvents].
     * Pure: kein Storage, kein Context.
     */
    fun appendCapped(
        current: List<SharedUsageEvent>,
        new: SharedUsageEvent,
        maxEvents: Int = MAX_EVENTS,
    ): List<SharedUsageEvent> {
        // The new event goes to index 0, keeping the list newest first.
        val combined = listOf(new) + current
        // take drops the oldest tail. Zero yields an empty list, and a negative maxEvents makes
        // take throw.
        return combined.take(maxEvents)
    }
}
