/*
 * Turns each press into a hold check. A 400 ms timer in holdScope reports the foods' names to
 * onEstimateHold, and moving past touch slop cancels it and clears estimateHoldState. The
 * triggered flag is shared between the timer and the event loop.
 */
package de.be10.carbcam.ui.scan

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import de.be10.carbcam.shared.api.AnalyzedFood

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.awaitHoldGestures(
    holdScope: CoroutineScope,
    onEstimateHold: (List<String>) -> Unit,
    foods: List<AnalyzedFood>,
    estimateHoldState: MutableState<Float?>,
) {
    awaitEachGesture {
        // Setting requireUnconsumed to false lets a hold start even if another handler already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()

        val downPos = down.position
        var triggered = false

        val job = holdScope.launch {
            kotlinx.coroutines.delay(400)
            triggered = true
            onEstimateHold(foods.map { it.name })
        }

        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break

            val moved = (change.position - downPos).getDistance() > viewConfiguration.touchSlop
            if (moved) {
                // A callback that has already fired can't be undone, so only a pending timer is
                // cancelled. The state is cleared in both cases.
                if (!triggered) job.cancel()
                estimateHoldState.value = null
                // drain remaining events until up
                do {
                    val e = awaitPointerEvent()
                    e.changes.forEach { it.consume() }
                    if (e.changes.all { !it.pressed }) break
                } while (true)
                return@awaitEachGesture
            }

            if (triggered) {
                change.consume()
            }
        } while (true)

        // The gesture ends on release or when the first pointer disappears. Cancelling here stops
        // a timer that hasn't fired, so a short tap reports nothing.
        job.cancel()
    }
}
