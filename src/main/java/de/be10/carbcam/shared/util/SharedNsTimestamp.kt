package de.be10.carbcam.shared.util

import kotlinx.datetime.Instant

/**
 * ISO-8601 ↔ Unix-ms Helfer für Nightscout.
 *
 * Ausgabe im UTC-Format `yyyy-MM-ddTHH:mm:ss.SSSZ`; fehlen bei [Instant.toString]
 * die Millisekunden, wird `.000` ergänzt.
 *
 * Eingabe-Parsing ist tolerant (mit/ohne Millis, mit/ohne Z, space statt T).
 */
fun formatNsIsoFromMs(ms: Long): String {
    val s = Instant.fromEpochMilliseconds(ms).toString()
    // Instant.toString drops the fraction when it is zero, so epoch 0 becomes
    // "1970-01-01T00:00:00.000Z".
    return if ('.' in s) s else s.removeSuffix("Z") + ".000Z"
}

fun parseNsIsoToMs(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    // Strict ISO parsing first; the lenient rewrite runs only if that throws.
    runCatching { return Instant.parse(iso).toEpochMilliseconds() }
    return runCatching {
        var s = iso.trim().replace(' ', 'T')
        // Ohne Zonenangabe als UTC lesen
        if ('Z' !in s && '+' !in s && '-' !in s.substring(minOf(10, s.length))) s += "Z"
        Instant.parse(s).toEpochMilliseconds()
    }.getOrNull()
}
