package de.be10.carbcam.ui

import android.os.VibrationEffect
import android.os.Vibrator
import de.be10.carbcam.data.repository.ToastBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Sammelt Toasts: merkt sich die Stufe in `lastToastLevel` (für die
 * Snackbar-Farbe), vibriert kurz je nach Stufe und zeigt die Meldung als
 * Snackbar mit `SnackbarDuration.Short`. Eine noch sichtbare Snackbar wird
 * vorher per `currentSnackbarData?.dismiss()` weggewischt.
 */
class ToastCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val toastScope: CoroutineScope,
    private val lastToastLevel: androidx.compose.runtime.MutableState<String>,
    private val vibrator: Vibrator?,
) : FlowCollector<ToastBus.Toast> {
    /**
     * Stores the level, vibrates, clears any visible snackbar, then shows the new one.
     */
    @Suppress("TooGenericExceptionCaught")
    override suspend fun emit(value: ToastBus.Toast) {
        // Set before the snackbar is shown, so ToastSnackbarContent colors it by this toast's
        // level.
        lastToastLevel.value = value.level
        // Kurze Vibration je nach Stufe; andere Stufen vibrieren nicht.
        try {
            val v = vibrator
            val ms =
                when (value.level) {
                    "ok" -> 50L
                    "warn" -> 80L
                    "err" -> 150L
                    else -> 0L
                }
            // Skipped when there is no vibrator service or the device cannot vibrate. Failures are
            // swallowed so the snackbar still appears.
            if (ms > 0L && v != null && v.hasVibrator()) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Throwable) {
        }
        // Vorgänger sofort wegwischen, damit die neue Meldung
        // nicht hinter der alten Snackbar hängt.
        snackbarHostState.currentSnackbarData?.dismiss()
        // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine
        // and emit returns at once.
        toastScope.launch {
            snackbarHostState.showSnackbar(
                message = value.message,
                duration = androidx.compose.material3.SnackbarDuration.Short,
            )
        }
    }
}
