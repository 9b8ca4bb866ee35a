package de.be10.carbcam.shared.util

/**
 * Platform-neutraler 3-Teil-Versions-Comparator fuer den Self-Update-Banner.
 *
 * Ein Pre-Release-Suffix (alles ab `-`) wird ignoriert.
 *
 * Unvollstaendige Versionen (`"1.2"`) liefern `false`.
 */
object SharedVersionCompare {

    /** true, wenn [a] neuer als [b] ist. */
    fun isNewer(a: String, b: String): Boolean {
        val pa = parts(a) ?: return false
        val pb = parts(b) ?: return false
        // The first differing part decides. For example, "1.10.0" vs "1.9.9" is newer because 10 >
        // 9 numerically. Equal versions give false.
        for (i in 0 until 3) if (pa[i] != pb[i]) return pa[i] > pb[i]
        return false
    }

    /** Zerlegt `"1.2.3-beta"` in drei Zahlen: der Pre-Release-Suffix wird abgeschnitten, unvollstaendige oder nicht-numerische Versionen (`"1.2"`) ergeben null. */
    fun parts(v: String): IntArray? {
        // "2.0.0-rc1" and "2.0.0" parse alike, so neither counts as newer.
        val clean = v.substringBefore('-')
        val toks = clean.split('.')
        if (toks.size < 3) return null
        // A non-numeric token makes toInt throw, and that becomes null here.
        return runCatching {
            intArrayOf(
                toks[0].toInt(),
                toks[1].toInt(),
                toks[2].toInt(),
            )
        }.getOrNull()
    }
}
