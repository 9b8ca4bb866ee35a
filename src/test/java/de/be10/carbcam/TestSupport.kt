package de.be10.carbcam

import android.os.Looper
import de.be10.carbcam.data.db.CarbCamDatabase
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [cond] holds. The stand-ins answer on other threads, so it also
 * waits in real time, up to 20 s.
 */
fun idleUntil(what: () -> String = { "condition" }, cond: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out: ${what()}")
}

fun idleUntil(what: String, cond: () -> Boolean) = idleUntil({ what }, cond)

/** The database singleton outlives a Robolectric test; this gives the next one its own. */
fun resetDatabaseSingleton() {
    CarbCamDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
