package de.be10.carbcam.shared.util

/**
 * Reine Konstanten und Helfer für Nightscout-Treatments.
 */
object SharedNsConstants {

    /** Aktuelle Signatur für neue Treatments. */
    const val ENTERED_BY = "de.be10.carbcam"

    /** Legacy-Signatur, wird weiterhin erkannt. */
    const val ENTERED_BY_LEGACY = "CarbCam"

    /** Weitere Legacy-Signatur, wird weiterhin erkannt. */
    const val ENTERED_BY_LEGACY_CAMEL = "10beCarbCam"

    /** Alle bekannten Signaturen — UI/Parser sollen bei Prüfungen alle erkennen. */
    val ENTERED_BY_NAMES = listOf(ENTERED_BY, ENTERED_BY_LEGACY, ENTERED_BY_LEGACY_CAMEL)

    /** true wenn [enteredBy] eine der bekannten App-Signaturen trägt. */
    fun isCarbCamTreatment(enteredBy: String?): Boolean =
        !enteredBy.isNullOrEmpty() && ENTERED_BY_NAMES.any { it.equals(enteredBy, ignoreCase = true) }

    /** true wenn [notes] den "carbcam"-Marker enthält (case-insensitiv). */
    fun notesContainsCarbCam(notes: String?): Boolean =
        !notes.isNullOrEmpty() && notes.contains("carbcam", ignoreCase = true)

    /**
     * Erkennt eigene Treatments an einer der bekannten Signaturen
     * ([ENTERED_BY] oder Legacy); alternativ reicht der Notes-Marker.
     */
    fun isCarbCamTreatmentOrNotes(enteredBy: String?, notes: String?): Boolean =
        isCarbCamTreatment(enteredBy) || notesContainsCarbCam(notes)

    /** Effektive Kohlenhydrate: User-Carbs, sonst AI-Carbs; null wenn nicht positiv. */
    fun carbsForCarbCorrection(rawNotes: String): Int? {
        // A set user value wins even when it is 0 or negative, which yields null instead of
        // falling back to the AI value.
        val c = SharedMealNoteParser.parse(rawNotes).let { it.userCarbs ?: it.aiCarbs }
        return c.takeIf { it > 0 }
    }

    /**
     * Note-String für einen Carb-Correction-Treatment: App-Marker ([ENTERED_BY]),
     * bei vorhandener eid gefolgt von "eid:<EID>".
     */
    fun carbCorrectionNote(rawNotes: String): String {
        val eid = entryIdFromNote(rawNotes)
        // Example: eid abc gives "de.be10.carbcam eid:abc"; without an eid only the marker is
        // written.
        return if (eid != null) "$ENTERED_BY eid:$eid" else ENTERED_BY
    }

    /**
     * Extrahiert die eid aus der Notiz; leer oder fehlend → null.
     */
    fun entryIdFromNote(rawNotes: String): String? =
        SharedMealNoteParser.parse(rawNotes).entryId?.takeIf { it.isNotBlank() }

    /**
     * Sent as Nightscout eventType values, so spelling, spaces and capitals must match exactly.
     */
    const val EVENT_TYPE_CARB_CORRECTION = "Carb Correction"
    const val EVENT_TYPE_NOTE = "Note"

    /**
     * Same prefix that carbCorrectionNote writes before the eid.
     */
    const val CARB_CORRECTION_EID_TAG = "eid:"
}
