@file:JvmName("SharedNsProfileKt")

package de.be10.carbcam.shared.api

/** Liefert den Wert, der zur gegebenen Uhrzeit aktuell gilt (HH:mm). Der letzte Eintrag
 *  mit Zeit <= "jetzt" greift, sonst der erste; bei leerer Liste oder ungueltiger
 *  Uhrzeit null. */
fun List<SharedNsProfileEntry>.findValueAt(timeOfDay: String): Double? {
    if (isEmpty()) return null
    val target = parseHhmm(timeOfDay) ?: return null
    var best: SharedNsProfileEntry? = null
    for (e in this) {
        val m = parseHhmm(e.time) ?: continue
        // Assumes entries are sorted by time; the first later entry ends the scan.
        if (m <= target) best = e else break
    }
    return (best ?: first()).value
}

private fun parseHhmm(s: String): Int? {
    val parts = s.split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // "08:30" gives 510; hour and minute ranges aren't checked.
    return h * 60 + m
}
