package de.be10.carbcam.ui.scan

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Scroll mit festem Ziel: erst warten bis die Position der Ergebnis-Leiste
 * stabil ist, DANN einmal dorthin scrollen.
 */
internal suspend fun scrollToResultAnchor(
    scrollState: ScrollState,
    resultAnchorPx: MutableState<Int>,
) {
    // Warten bis die Ergebnis-Leiste positioniert ist und sich die Position
    // zwischen zwei Abfragen nicht mehr ändert.
    var lastPx = -1
    // At most 12 polls of 45 ms, about 540 ms. It stops early once two reads give the same
    // positive value.
    for (attempt in 0 until 12) {
        delay(45)
        val pos = readResultAnchorPx(resultAnchorPx)
        if (pos > 0 && pos == lastPx) break
        lastPx = pos
    }
    // Scrolls even if the position never settled, as long as it is positive.
    val target = readResultAnchorPx(resultAnchorPx)
    if (target > 0) scrollState.animateScrollTo(target)
}

/** The result bar's last measured position in the scroll column, 0 before it was laid out. */
private fun readResultAnchorPx(resultAnchorPx: MutableState<Int>): Int = resultAnchorPx.value
