/*
 * Animates a pager one page back or forward from its current page; both must run inside a
 * coroutine.
 */
package de.be10.carbcam.ui.verlauf

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}

suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
