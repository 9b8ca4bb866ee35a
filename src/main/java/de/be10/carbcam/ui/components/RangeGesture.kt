package de.be10.carbcam.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * Zwei-Finger-Zoom + Ein-Finger-Pan auf einer Bereichsanzeige.
 *
 * @param touchSlop Scroll-Toleranz in px — Ein-Finger-Pan übernimmt erst ab diesem Wert.
 * @param rangeRef Aktueller Bereich; bei null gelten die lokalen States.
 * @param localMinRel / localMaxRel Lokale Fallback-States wenn rangeRef.value == null.
 */
internal suspend fun AwaitPointerEventScope.rangeGesture(
    rangeRef: State<Pair<Float, Float>?>,
    setRange: (Float, Float) -> Unit,
    touchSlop: Float,
    localMinRel: MutableState<Float>,
    localMaxRel: MutableState<Float>,
) {
    // Starts even if the down was already consumed.
    awaitFirstDown(requireUnconsumed = false)
    // Werte werden bei jedem Event frisch aus rangeRef.value gelesen.
    var accumDx = 0f
    var accumDy = 0f
    var committed = false
    do {
        val event = awaitPointerEvent()
        val changes = event.changes
        // Excludes 48 px on the left and 4 px on the right; the pinch centre uses the same 48 px
        // offset.
        val plotW = size.width - 48f - 4f
        val curRange = rangeRef.value
        val curMin = curRange?.first ?: localMinRel.value
        val curMax = curRange?.second ?: localMaxRel.value
        if (plotW <= 0f) continue

        if (changes.size >= 2 && changes.all { it.pressed }) {
            // Zwei Finger: Pinch-Zoom um den Mittelpunkt
            val c0 = changes[0]; val c1 = changes[1]
            val prev0 = c0.position - c0.positionChange()
            val prev1 = c1.position - c1.positionChange()
            val prevDist = (prev0 - prev1).getDistance()
            val newDist = (c0.position - c1.position).getDistance()
            if (prevDist > 1f && newDist > 1f) {
                // Spreading fingers gives a scale below 1, which narrows the range; each event
                // changes it by at most a factor of 2.
                val scale = (prevDist / newDist).coerceIn(0.5f, 2f)
                val centerPxInPlot = ((c0.position.x + c1.position.x) / 2f - 48f)
                    .coerceIn(0f, plotW)
                val range = curMax - curMin
                val newRange = (range * scale).coerceIn(15f, 720f)
                val centerRatio = (centerPxInPlot / plotW).coerceIn(0f, 1f)
                val centerAbsMin = curMin + centerRatio * range
                // Keeps the value under the pinch centre fixed: with ratio 0.25, min 0 and range
                // 100 the centre is 25; a new range of 50 gives newMin 12.5, so 25 stays under the
                // fingers.
                val newMin = centerAbsMin - centerRatio * newRange
                setRange(newMin, newMin + newRange)
                c0.consume(); c1.consume()
            }
            // A finger left after a pinch pans without waiting for the slop.
            committed = true
        } else if (changes.size == 1 && changes[0].pressed) {
            // Ein Finger: nur panen wenn klar horizontal dominant
            val ch = changes[0]
            val dx = ch.positionChange().x
            val dy = ch.positionChange().y
            if (!committed) {
                accumDx += dx; accumDy += dy
                if (abs(accumDx) >= touchSlop || abs(accumDy) >= touchSlop) {
                    // Vertical drags return unconsumed, leaving them to a surrounding scroll.
                    if (abs(accumDx) > abs(accumDy)) committed = true
                    // else: vertikale Geste → nicht claimen
                    else return
                }
            }
            if (committed && abs(dx) > 0.5f) {
                val range = curMax - curMin
                // Dragging right shifts the window to lower values: dx 30, plotW 300 and range 60
                // move both ends by −6.
                val dRatio = -(dx / plotW) * range
                setRange(curMin + dRatio, curMax + dRatio)
                ch.consume()
            }
        }
    } while (event.changes.any { it.pressed })
}
