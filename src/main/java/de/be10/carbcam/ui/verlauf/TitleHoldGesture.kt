/*
 * Detects a four-second press-and-hold on the title. For each gesture it launches a coroutine that
 * polls about every 33 ms, writes progress from 0 to 1 into titleHold, and calls onTitleHold once
 * when progress reaches 1. On release or cancellation it stops polling and resets progress to 0.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── 4-Sekunden Halte-Geste ───────────────────────────────────────────────────

private suspend fun PointerInputScope.titleHoldGesture(
    scope: CoroutineScope,
    onTitleHold: () -> Unit,
    titleHold: MutableState<Float>,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val start = System.currentTimeMillis()
        var fired = false
        var active = true
        val job = scope.launch {
            while (active && !fired) {
                // Progress is elapsed time over 4000 ms: 2000 ms gives 0.5, and 5000 ms is capped
                // at 1.
                titleHold.value = ((System.currentTimeMillis() - start).toFloat() / 4000L)
                    .coerceAtMost(1f)
                if (titleHold.value >= 1f) { fired = true; onTitleHold() }
                delay(33L)
            }
        }
        waitForUpOrCancellation()
        active = false; job.cancel(); titleHold.value = 0f
        down.consume()
    }
}
