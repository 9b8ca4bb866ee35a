package de.be10.carbcam.billing

import de.be10.carbcam.shared.util.SharedPackCatalog

/**
 * Derived constants for the pack catalog — the data lives in
 * [de.be10.carbcam.shared.util.SharedPackCatalog].
 */
object ProductCatalog {
    /**
     * This is a single subscription product. Pack sizes are told apart by base plan ID, which
     * packSize and basePlanId translate through SharedPackCatalog.
     */
    const val PRODUCT_ID = "de.be10.carbcam.sub"

    /** Manage-subscriptions page. */
    const val MANAGE_SUBSCRIPTIONS_URL =
        "https://play.google.com/store/account/subscriptions?package=de.be10.carbcam"

    /** Sorted pack sizes. */
    val sortedPackSizes: List<Int> = SharedPackCatalog.sortedPackSizes

    /** Maps base plan → pack size. */
    fun packSize(basePlanId: String): Int = SharedPackCatalog.packSizeFromGoogleBasePlanId(basePlanId)

    /** Maps pack size → base plan (inverse); null for a size that is not in the catalog. */
    fun basePlanId(packSize: Int): String? = SharedPackCatalog.googleBasePlanIdForSize(packSize)

    /** All base plan IDs. */
    val allBasePlanIds: List<String> = SharedPackCatalog.googleBasePlanIds
}
