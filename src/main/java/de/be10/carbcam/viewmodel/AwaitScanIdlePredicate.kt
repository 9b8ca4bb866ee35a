package de.be10.carbcam.viewmodel

/**
 * awaitScanIdle predicate: true once no scan is running.
 */
internal object AwaitScanIdlePredicate {
    /**
     * Inverts the scanning flag, so a false value ends the wait.
     */
    operator fun invoke(scanning: Boolean): Boolean = !scanning
}
