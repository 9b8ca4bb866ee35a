/*
 * Turns profile data into SharedNsProfile values, either from a stored NsProfile or from the
 * newest Profile Switch treatment at or before a meal time. The stored path picks one store entry
 * and copies its carbratio, sens and basal tables. The treatment path instead parses the switch's
 * embedded JSON text. Both paths drop entries without a time; the treatment path also returns null
 * on any parse failure or when all three tables are empty.
 */
package de.be10.carbcam.shared.api

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun NsProfile.toSharedNsProfile(): SharedNsProfile? {
    val store = store ?: return null
    // When defaultProfile is null the first store key is used; a named default that is absent from
    // store still falls back to the first value on the next line.
    val name = defaultProfile ?: store.keys.firstOrNull() ?: return null
    val s = store[name] ?: store.values.firstOrNull() ?: return null
    return SharedNsProfile(
        name,
        s.carbratio.mapEntries(),
        s.sens.mapEntries(),
        s.basal.mapEntries(),
        s.units,
    )
}

/**
 * Baut ein synthetisches [SharedNsProfile] aus den `Profile Switch`-Treatments in
 * [treatments] — der aktive Wert zum Meal-Zeitpunkt ist der neueste Wechsel, dessen
 * Zeitstempel `<= mealMs` liegt.
 */
fun extractNsProfileFromTreatments(treatments: List<NsTreatment>, mealMs: Long): SharedNsProfile? {
    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    // Zeitstempel aus `date` (falls > 0), sonst aus `created_at`; 0 wenn unbekannt.
    fun tsOf(t: NsTreatment): Long {
        t.date?.let { if (it > 0L) return it }
        val iso = t.created_at ?: return 0L
        return runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrDefault(0L)
    }
    val candidate = treatments
        .filter { it.eventType == "Profile Switch" && it.profileJson != null }
        .map { it to tsOf(it) }
        .filter { it.second in 1..mealMs }
        .maxByOrNull { it.second }
        ?.first
        ?: return null

    val raw = candidate.profileJson ?: return null
    // Any exception, such as JSON that is not an object or a table element that is not an object,
    // makes the whole result null.
    return runCatching {
        val obj = json.parseToJsonElement(raw).jsonObject
        val name = candidate.profile ?: candidate.originalProfileName ?: "Profile Switch"
        fun parseTable(key: String): List<SharedNsProfileEntry> {
            val arr = obj[key]?.jsonArray ?: return emptyList()
            return arr.mapNotNull { el ->
                val o = el.jsonObject
                val time = o["time"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // value kommt numerisch (5) oder String ("5") — beides ins Double aufloesen.
                val value = o["value"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return@mapNotNull null
                SharedNsProfileEntry(time, value)
            }
        }
        val carbratio = parseTable("carbratio")
        val sens = parseTable("sens")
        val basal = parseTable("basal")
        val units = obj["units"]?.jsonPrimitive?.contentOrNull
        SharedNsProfile(
            name,
            carbratio,
            sens,
            basal,
            units,
        ).takeIf { carbratio.isNotEmpty() || sens.isNotEmpty() || basal.isNotEmpty() }
    }.getOrNull()
}

/**
 * A null list yields an empty one, and entries with a null time are skipped.
 */
private fun List<NsBasalEntry>?.mapEntries(): List<SharedNsProfileEntry> =
    (this ?: emptyList()).mapNotNull { e ->
        e.time?.let { SharedNsProfileEntry(it, e.value) }
    }
