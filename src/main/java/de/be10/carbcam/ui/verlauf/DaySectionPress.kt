/*
 * Handles a single press on a day section: a coroutine raises dayPressProgress toward 1 over
 * docHoldMs and calls onCarbLongPress once at 1, while this pointer scope waits for release and
 * then resets the press state.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Short tap (< 400 ms) shows the day totals; holding for docHoldMs triggers onCarbLongPress.
internal suspend fun AwaitPointerEventScope.daySectionPress(
    scope: CoroutineScope,
    dayPressActive: MutableState<Boolean>,
    docHoldMs: Long,
    onCarbLongPress: () -> Unit,
    dayPressProgress: MutableState<Float>,
    showDayTotals: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    dayPressActive.value = true
    val startMs = System.currentTimeMillis()
    var fired = false
    // Advances the hold progress roughly every frame until released or fired.
    val job = scope.launch {
        while (dayPressActive.value) {
            if (fired) break
            val elapsed = System.currentTimeMillis() - startMs
            // Example: docHoldMs 1500 and 750 ms elapsed gives 0.5; values past 1 are capped.
            dayPressProgress.value = (elapsed.toFloat() / docHoldMs).coerceAtMost(1f)
            if (dayPressProgress.value >= 1f) {
                fired = true
                onCarbLongPress()
            }
            delay(33)
        }
    }
    val up = waitForUpOrCancellation()
    dayPressActive.value = false
    job.cancel()
    // The tap limit is a fixed 400 ms, not docHoldMs, so if docHoldMs exceeds 400 a release
    // between the two triggers neither action.
    val heldMs = System.currentTimeMillis() - startMs
    dayPressProgress.value = 0f
    // A cancelled gesture returns null up, so it never opens the totals.
    if (up != null && !fired && heldMs < 400) {
        showDayTotals.value = true
    }
    down.consume()
}
