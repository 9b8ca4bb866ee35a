/*
 * Animates the pager one page forward, to page + 1.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page + 1)
}
