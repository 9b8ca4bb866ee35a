/*
 * Handles a single press on the analysis control: after the first down, a coroutine raises
 * pressProgress toward 1 over docHoldMs and calls onDoctorAnalyzeClick once when it reaches 1,
 * while this pointer scope waits for release. Release clears pressActive, cancels the ticker and
 * resets the progress.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Short tap triggers onAnalyzeClick; holding for docHoldMs triggers onDoctorAnalyzeClick.
internal suspend fun AwaitPointerEventScope.bgAnalysisPress(
    coroutineScope: CoroutineScope,
    docHoldMs: Long,
    onAnalyzeClick: () -> Unit,
    pressActive: MutableState<Boolean>,
    onDoctorAnalyzeClick: () -> Unit,
    pressProgress: MutableState<Float>,
) {
    val down = awaitFirstDown()
    pressActive.value = true
    val startMs = System.currentTimeMillis()
    var fired = false
    // Advances the hold progress roughly every frame until released or fired.
    val job = coroutineScope.launch {
        while (pressActive.value) {
            if (fired) break
            val elapsed = System.currentTimeMillis() - startMs
            // Example: with docHoldMs 1000 and 500 ms elapsed this gives 0.5; the cap keeps
            // overshoot between 33 ms ticks at exactly 1.
            pressProgress.value = (elapsed.toFloat() / docHoldMs).coerceAtMost(1f)
            if (pressProgress.value >= 1f) {
                fired = true
                onDoctorAnalyzeClick()
            }
            delay(33)
        }
    }
    val up = waitForUpOrCancellation()
    val held = System.currentTimeMillis() - startMs
    pressActive.value = false
    job.cancel()
    pressProgress.value = 0f
    // up is null for a cancelled gesture, so a cancelled press is never a tap; fired blocks a tap
    // after the long action ran.
    if (up != null && held < docHoldMs && !fired) {
        onAnalyzeClick()
    }
    down.consume()
}
