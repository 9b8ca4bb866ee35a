package de.be10.carbcam.shared.util

/**
 * In-app review gating — pure logic, no Android deps.
 *
 * Prompts are throttled (≤ [MAX_PROMPTS]). The thresholds are counts of *completed scans*.
 */
object SharedReviewGate {
    /** Scans completed before the first ever review prompt. */
    const val FIRST_AFTER = 15
    /** Minimum scans between the first prompt and the one re-prompt. */
    const val QUIET_SCANS = 500
    /** Hard cap on how many times we ever prompt (first ask + a single re-ask). */
    const val MAX_PROMPTS = 2

    /** Result of advancing the scan counter — `prompt` is the decision for THIS scan. */
    data class Decision(val scanCount: Int, val promptsShown: Int, val firstPromptAt: Int, val prompt: Boolean)

    /**
     * Advance the completed-scan count and decide whether to ask for a review now.
     *
     * @param scanCount       completed scans before this one
     * @param promptsShown    how many times we've already prompted
     * @param firstPromptAt   the scan count at which we first prompted
     */
    fun onScanSuccess(scanCount: Int, promptsShown: Int, firstPromptAt: Int): Decision {
        val n = scanCount + 1
        val prompt = shouldPrompt(n, promptsShown, firstPromptAt)
        if (!prompt) return Decision(n, promptsShown, firstPromptAt, false)
        /**
         * Only the first prompt records its scan count and the re-ask keeps it, so with the first
         * prompt at scan 15 the second comes at scan 515.
         */
        val fpa = if (promptsShown == 0) n else firstPromptAt
        return Decision(n, promptsShown + 1, fpa, true)
    }

    /** Pure gate — independent of persistence. */
    fun shouldPrompt(scanCount: Int, promptsShown: Int, firstPromptAt: Int): Boolean = when {
        // Checked first, so after two prompts no scan count prompts again.
        promptsShown >= MAX_PROMPTS -> false
        // Uses >= so a stored count already past 15 still triggers the first prompt.
        promptsShown == 0 -> scanCount >= FIRST_AFTER
        else -> scanCount >= firstPromptAt + QUIET_SCANS
    }
}
