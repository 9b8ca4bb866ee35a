package de.be10.carbcam.billing

/**
 * Runs after billing setup has finished: loads the products, then restores purchases.
 */
private class SetupFinishedRestore(
    private val manager: BillingManager,
) {
    /**
     * Runs in sequence: restore starts only after loadProducts returns, and an exception from
     * loadProducts skips it.
     */
    suspend fun run() {
        manager.loadProducts()
        manager.restore()
    }
}
