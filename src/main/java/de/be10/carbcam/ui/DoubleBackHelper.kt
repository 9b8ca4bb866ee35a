package de.be10.carbcam.ui

/** Double-Tap zum Beenden (zwei Backs innerhalb 800ms). */
object DoubleBackHelper {
    var lastBackPressMs = 0L
    fun shouldExit(): Boolean {
        val now = System.currentTimeMillis()
        // Every press updates the timestamp, so the first press never exits.
        val exit = (now - lastBackPressMs) < 800L
        lastBackPressMs = now
        return exit
    }
}
