/*
 * Suspending callable that animates the given scroll state back to offset zero, its top.
 */
package de.be10.carbcam.ui.settings

import androidx.compose.foundation.ScrollState

internal class KiProviderScrollLambda(private val kiScrollState: ScrollState) {
    suspend operator fun invoke() { kiScrollState.animateScrollTo(0) }
}
