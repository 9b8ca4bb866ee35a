/*
 * Hides routine diagnostic log entries from non-admin users by matching the tag against fixed
 * prefixes.
 */
package de.be10.carbcam.shared.util

object SharedLogFilter {
    private val hiddenPrefixes = listOf(
        "KI: Prompt",
        "KI: Precheck",
        "KI: Analyze-Timing",
        "KI: Analyze srv-timing",
        "KI: Parse-Diag",
        "Scan: Analyse OK",
        "Upload: PreUpload",
    )

    fun isHiddenForNonAdmin(tag: String, level: String): Boolean {
        val lvl = level.lowercase()
        // The level comparison ignores case, so "WARN" and "Error" entries always stay visible.
        if (lvl == "warn" || lvl == "error") return false
        val t = tag.trim()
        return hiddenPrefixes.any { p -> t == p || t.startsWith(p) }
    }
}
