package de.be10.carbcam.shared.util

/**
 * The pre-adapt state machine.
 *
 * State is a comma-packed string:
 *   `off,window,hist` — offset countdown, verdict-window capacity, and the
 *   recent verdict bits, oldest first (1 = benefit, 0 = not).
 */
object SharedPreAdapt {

    const val WINDOW_FULL = 15
    const val WINDOW_PROBE = 5
    const val OFF_LEN = 30

    /** Canonical persisted shape: `<offsetScans>,<windowCap>,<0/1 verdicts>`. */
    data class State(val off: Int, val win: Int, val hist: String)

    /** Parses the stored value; blank -> clean fully-armed state. */
    fun parse(s: String): State {
        if (s.isBlank()) return State(0, WINDOW_FULL, "")
        val p = s.split(',')
        val off = p.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
        /**
         * A non-positive capacity falls back to 15, so takeLast never gets a negative count.
         */
        val win = p.getOrNull(1)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: WINDOW_FULL
        // Four or more fields is a malformed value: the history is dropped.
        val hist = when {
            p.size >= 4 -> ""
            else -> p.getOrNull(2).orEmpty()
                .filter { it == '0' || it == '1' }
                .takeLast(win)
        }
        return State(off.coerceAtLeast(0), win, hist)
    }

    fun format(st: State): String = "${st.off},${st.win},${st.hist}"

    fun preanalyseEnabled(s: String): Boolean = parse(s).off <= 0

    /**
     * Apply one scan to the state:
     *  - not measurable: state returned unchanged;
     *  - active backoff (off > 0): the scan ticks the countdown, no verdict
     *    recorded; off reaching 0 arms a fresh empty window;
     *  - otherwise: append the verdict, trim to the window, and once the
     *    window is full apply the rule (fewer than a third useful ->
     *    30-scan backoff with a 5-scan window; otherwise a non-full-size
     *    window resets to the full 15-scan window).
     */
    fun recordScan(s: String, measurable: Boolean, benefit: Boolean): String {
        if (!measurable) return s
        val st = parse(s)
        if (st.off > 0) {
            val n = st.off - 1
            // The capacity is carried over, so the window armed after a backoff is the 5-scan
            // probe.
            return if (n <= 0) format(State(0, st.win, "")) else format(st.copy(off = n))
        }
        val hist = (st.hist + if (benefit) '1' else '0').takeLast(st.win)
        if (hist.length >= st.win) {
            val useful = hist.count { it == '1' }
            // Integer form of "fewer than a third". With 15 slots, 4 ones gives 12 < 15 and backs
            // off, while 5 pass. With 5 slots, 2 ones pass.
            if (useful * 3 < st.win) return format(State(OFF_LEN, WINDOW_PROBE, ""))
            // A passing probe window restores the full window with empty history. A passing full
            // window keeps sliding with its history.
            if (st.win != WINDOW_FULL) return format(State(0, WINDOW_FULL, ""))
        }
        return format(State(0, st.win, hist))
    }
}
