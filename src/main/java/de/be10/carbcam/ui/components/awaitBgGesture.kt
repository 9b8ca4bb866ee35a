/*
 * Turns raw pointer events on a chart into changes to a shared viewport held as two MutableState
 * bounds, viewMinRel and viewMaxRel. After the first down, each event is handled as a pinch when
 * two or more pointers are pressed, or as a one-finger drag. A drag must first build up touchSlop
 * of movement, then commits only if the horizontal part wins. Otherwise the function returns
 * without consuming, so other handlers can still see the gesture.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange

/**
 * Manual gesture detector for the BG chart body:
 *
 *  - 1 finger horizontal drag → slide the viewport left/right
 *  - 2 fingers → pinch to zoom, with the focal point kept under the midpoint
 *  - 1 finger mostly vertical drag → the gesture is dropped without consuming
 */
private suspend fun AwaitPointerEventScope.awaitBgGesture(
    touchSlop: Float,
    dataMaxRel: Float,
    defaultMaxRel: Float,
    viewMaxRel: MutableState<Float>,
    viewMinRel: MutableState<Float>,
    hoverPoint: MutableState<BgHoverInfo?>,
) {
    // Consume the pointer events handled by the pan.
    fun consumeAll(changes: List<PointerInputChange>) =
        changes.forEach { it.consume() }

    // Wait for at least one finger to come down
    awaitFirstDown(requireUnconsumed = false)
    // Once set by either branch, a later single-finger phase pans right away without checking slop
    // again.
    var committed = false   // once we decide it's a drag/pinch
    var accumDx = 0f
    var accumDy = 0f
    while (true) {
        val event = awaitPointerEvent()
        val changes = event.changes
        // The 48 px on the left is also subtracted from the pinch midpoint below, so x positions
        // map onto this width.
        val plotW = size.width - 48f - 4f
        if (plotW > 0f) {
            if (changes.size >= 2 && changes.all { it.pressed }) {
                // ---- two+ fingers: pinch ----
                committed = true
                val a = changes[0]
                val b = changes[1]
                val prevA = a.position - a.positionChange()
                val prevB = b.position - b.positionChange()
                val prevDist = (prevA - prevB).getDistance()
                val curDist = (a.position - b.position).getDistance()
                if (prevDist > 1f && curDist > 1f) {
                    // Fingers moving apart shrink the span. For example, going from 100 px to 200
                    // px apart gives 0.5, and a span of 120 becomes 60.
                    val scale = (prevDist / curDist).coerceIn(0.5f, 2f)
                    val midX = ((a.position.x + b.position.x) / 2f - 48f)
                        .coerceIn(0f, plotW)
                    val oldSpan = viewMaxRel.value - viewMinRel.value
                    val newSpan = (oldSpan * scale).coerceIn(15f, 720f)
                    val midFrac = (midX / plotW).coerceIn(0f, 1f)
                    val midRel = viewMinRel.value + midFrac * oldSpan
                    // The midpoint's fraction of the span is kept fixed. With midFrac 0.25, min 0
                    // and span 120, midRel is 30, and the new span of 60 gives 15..75, where 30 is
                    // still at 0.25.
                    viewMinRel.value = midRel - midFrac * newSpan
                    viewMaxRel.value = viewMinRel.value + newSpan
                    a.consume()
                    b.consume()
                }
            } else if (changes.size == 1 && changes[0].pressed) {
                val c = changes[0]
                val dx = c.positionChange().x
                val dy = c.positionChange().y
                if (!committed) {
                    accumDx += dx
                    accumDy += dy
                    // Need clear horizontal intent to commit. Bail early on
                    // vertical intent.
                    if (kotlin.math.abs(accumDx) >= touchSlop ||
                        kotlin.math.abs(accumDy) >= touchSlop) {
                        // If both totals are equal, the drag counts as vertical and the function
                        // returns.
                        if (kotlin.math.abs(accumDx) > kotlin.math.abs(accumDy)) {
                            committed = true
                        } else {
                            return
                        }
                    }
                }
                if (committed && kotlin.math.abs(dx) > 0.5f) {
                    val oldSpan = viewMaxRel.value - viewMinRel.value
                    // Dragging right moves the window earlier. With plotW 300, span 120 and dx 30,
                    // the shift is -12.
                    var shiftRel = -(dx / plotW) * oldSpan
                    val lo = -420f
                    val hi = kotlin.math.max(dataMaxRel, defaultMaxRel)
                    // Both bounds move by the same clamped shift, so panning never changes the
                    // span.
                    if (viewMinRel.value + shiftRel < lo) shiftRel = lo - viewMinRel.value
                    if (viewMaxRel.value + shiftRel > hi) shiftRel = hi - viewMaxRel.value
                    viewMinRel.value = viewMinRel.value + shiftRel
                    viewMaxRel.value = viewMaxRel.value + shiftRel
                    // A hover readout is dropped while panning.
                    if (hoverPoint.value != null) hoverPoint.value = null
                    consumeAll(changes)
                }
            }
        }
        // The loop runs until every pointer has been lifted.
        if (changes.none { it.pressed }) break
    }
}

internal data class BgHoverInfo(val relMin: Float, val bg: Float)
