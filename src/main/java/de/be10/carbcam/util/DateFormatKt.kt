@file:JvmName("DateFormatKt")

package de.be10.carbcam.util

import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.shared.util.parseNsIsoToMs

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale-aware date/time formatting for the user-facing UI.
 *
 * ISO strings are parsed by [parseNsIsoToMs] and shown in the device-local time zone.
 * If parsing fails, a prefix of the raw string is shown instead.
 *
 * Formatting follows the per-app language (SharedI18n.lang) — NOT just the system locale.
 */

/** DateFormat.MEDIUM for [iso] (NS/UTC ISO) in the local time zone. */
fun formatLocalDate(iso: String?): String {
    // If parsing fails, the first 10 raw chars are shown. Null input gives "".
    val ms = parseNsIsoToMs(iso)
    return if (ms != null) DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale()).format(Date(ms))
    else iso?.take(10) ?: ""
}

/** "dd.MM." style for the compact period header. */
fun formatPeriodDate(iso: String?): String {
    val ms = parseNsIsoToMs(iso)
    // The pattern is fixed to day.month., whatever the locale. The locale only affects digit
    // rendering. If parsing fails, the first 5 raw chars are shown.
    return if (ms != null) SimpleDateFormat("dd.MM.", currentLocale()).format(Date(ms))
    else iso?.take(5) ?: ""
}

/** MEDIUM date + SHORT time for a timestamp in the local time zone. */
fun formatLocalDateTime(iso: String?): String {
    val ms = parseNsIsoToMs(iso)
    // Delegates to the epoch overload so both entry points format identically. If parsing fails,
    // the first 16 raw chars are shown.
    return if (ms != null) formatLocalDateTime(ms)
    else iso?.take(16) ?: ""
}

/** MEDIUM date + SHORT time for an epoch ms. */
fun formatLocalDateTime(epochMs: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, currentLocale()).format(Date(epochMs))

/**
 * The locale for date/time formatting — from the per-app language (SharedI18n.lang)
 * instead of only the system locale.
 */
fun appLocale(): Locale = currentLocale()

/**
 * Keys are the app's language codes, not always locale tags. "no" maps to "nb", and "zhHant" to
 * Traditional Chinese. Unlisted codes fall back to the device locale.
 */
private fun currentLocale(): Locale = when (SharedI18n.lang) {
    "bg"     -> Locale("bg")
    "cs"     -> Locale("cs")
    "da"     -> Locale("da")
    "de"     -> Locale.GERMAN
    "el"     -> Locale("el")
    "en"     -> Locale.ENGLISH
    "es"     -> Locale("es")
    "et"     -> Locale("et")
    "fi"     -> Locale("fi")
    "fr"     -> Locale.FRENCH
    "hr"     -> Locale("hr")
    "hu"     -> Locale("hu")
    "it"     -> Locale("it")
    "ja"     -> Locale.JAPANESE
    "ko"     -> Locale.KOREAN
    "lt"     -> Locale("lt")
    "lv"     -> Locale("lv")
    "nl"     -> Locale("nl")
    "no"     -> Locale("nb")
    "pl"     -> Locale("pl")
    "pt"     -> Locale("pt")
    "ro"     -> Locale("ro")
    "ru"     -> Locale("ru")
    "sk"     -> Locale("sk")
    "sl"     -> Locale("sl")
    "sv"     -> Locale("sv")
    "tr"     -> Locale("tr")
    "uk"     -> Locale("uk")
    "ca"     -> Locale("ca")
    "ar"     -> Locale("ar")
    "fa"     -> Locale("fa")
    "he"     -> Locale("he")
    "hi"     -> Locale("hi")
    "id"     -> Locale("id")
    "sr"     -> Locale("sr")
    "th"     -> Locale("th")
    "vi"     -> Locale("vi")
    "zh"     -> Locale.SIMPLIFIED_CHINESE
    "zhHant" -> Locale.TRADITIONAL_CHINESE
    else    -> Locale.getDefault() // the device language
}
