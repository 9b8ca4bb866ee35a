/*
 * Holds text, a click handler, a modifier, enabled and loading flags, a color and the changed and
 * defaults Ints, and on invoke passes them all, followed by the composer and its change flags, to
 * a SubscriptionScreenKt function.
 */
package de.be10.carbcam.ui.subscription

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captured values are fixed at construction, so every invoke reuses the same arguments.
 */
class SubscriptionScreenExternalSyntheticLambda1(
    private val text: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val loading: Boolean,
    private val color: Long,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return SubscriptionScreenKt.`$r8$lambda$YnJpr9Fm_fJ9c6NFXDvfYIt27TA`(text, onClick, modifier, enabled, loading, color, changed, defaults, composer, changedFlags)
    }
}
