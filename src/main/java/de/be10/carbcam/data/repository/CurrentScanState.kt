/*
 * Holds at most one scan snapshot, starting empty. set replaces it, clear empties it, and
 * collectors of current see each change.
 */
package de.be10.carbcam.data.repository

import android.net.Uri
import de.be10.carbcam.shared.api.AnalysisPayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory snapshot of the most recent scan result.
 */
class CurrentScanState {
    data class Snapshot(
        val analysis: AnalysisPayload,
        val imageUris: List<Uri>,
        val userCarbs: Int?,
        val mealTimeMs: Long,
    )

    private val _current = MutableStateFlow<Snapshot?>(null)
    val current: StateFlow<Snapshot?> = _current.asStateFlow()

    /**
     * Setting a snapshot equal to the current one does not re-emit, because StateFlow skips equal
     * values.
     */
    fun set(snapshot: Snapshot) { _current.value = snapshot }
    fun clear() { _current.value = null }
}
