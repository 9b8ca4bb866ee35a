package de.be10.carbcam.viewmodel

import kotlinx.coroutines.sync.withLock

internal object ScanVmNsPullThrottle {
    private const val MIN_INTERVAL_MS = 60_000L // 1 min
    @Volatile private var lastPullTs = 0L
    private val lock = kotlinx.coroutines.sync.Mutex()

    /** Gibt true zurück wenn der nächste Pull durchgeführt werden darf. */
    suspend fun tryAcquire(): Boolean = lock.withLock {
        val now = System.currentTimeMillis()
        // Check and timestamp update run under the mutex, so concurrent callers get at most one
        // true per minute.
        if (now - lastPullTs < MIN_INTERVAL_MS) return false
        lastPullTs = now
        true
    }
}
