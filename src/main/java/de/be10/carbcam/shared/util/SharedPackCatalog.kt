package de.be10.carbcam.shared.util

/**
 * Pack-Katalog: Paketgroessen, Store-Produkt-IDs und Monatslimits.
 *
 * Monatslimit = packSize * 10 − 100, solange nicht per `applyServerTiers`
 * ueberschrieben.
 */
object SharedPackCatalog {
    const val GOOGLE_PRODUCT_ID: String = "de.be10.carbcam.sub"

    val sortedPackSizes: List<Int> = listOf(15, 25, 35, 50, 75, 100)

    /** packSize -> monatliche Credits, gesetzt ueber applyServerTiers. */
    private val serverCreditsMap: MutableMap<Int, Int> = mutableMapOf()

    fun applyServerTiers(sizes: IntArray, credits: IntArray) {
        // Empty or mismatched arrays keep the previous tiers. Otherwise the map is rebuilt,
        // non-positive pairs are skipped, and a repeated size keeps its last credit value.
        if (sizes.isEmpty() || sizes.size != credits.size) return
        serverCreditsMap.clear()
        for (i in sizes.indices) {
            val size = sizes[i]
            val c = credits[i]
            if (size > 0 && c > 0) serverCreditsMap[size] = c
        }
    }

    /**
     * Without a tier, size 15 gives 50 and size 100 gives 900.
     */
    fun monthlyLimitForSize(size: Int): Int =
        serverCreditsMap[size] ?: (size * 10 - 100)

    /**
     * Scans sizes in ascending order, so if two sizes share a limit the smaller one wins; an
     * unmatched limit gives 0.
     */
    fun sizeFromMonthlyLimit(monthlyLimit: Int): Int =
        if (monthlyLimit > 0) sortedPackSizes.firstOrNull { monthlyLimitForSize(it) == monthlyLimit } ?: 0 else 0

    /**
     * 1-based position in sortedPackSizes, e.g. 35 gives 3; an unknown size gives 0.
     */
    fun aboNrForSize(size: Int): Int {
        val idx = sortedPackSizes.indexOf(size)
        return if (idx < 0) 0 else idx + 1
    }

    /**
     * A getter, so it is recomputed on every read and reflects tiers applied later.
     */
    val sortedMonthlyLimits: List<Int> get() = sortedPackSizes.map { monthlyLimitForSize(it) }

    val appleProductIds: List<String> = sortedPackSizes.map { appleProductIdFor(it) }

    val googleBasePlanIds: List<String> = sortedPackSizes.map { googleBasePlanIdFor(it) }

    fun appleProductIdFor(size: Int): String = "de.be10.carbcam.sub.pack$size"

    fun googleBasePlanIdFor(size: Int): String = "pack$size"

    fun packSizeFromAppleProductId(productId: String): Int {
        val suffix = productId.removePrefix("de.be10.carbcam.sub.pack")
        // removePrefix returns the input unchanged when the prefix is absent, which this equality
        // detects. "…pack50" gives 50, "…pack40" gives 0 because 40 is not a listed size.
        if (suffix == productId) return 0
        val size = suffix.toIntOrNull() ?: return 0
        return if (sortedPackSizes.contains(size)) size else 0
    }

    fun packSizeFromGoogleBasePlanId(basePlanId: String): Int {
        // "pack75" gives 75, while "plan75" or "packX" gives 0.
        val suffix = basePlanId.removePrefix("pack")
        if (suffix == basePlanId) return 0
        val size = suffix.toIntOrNull() ?: return 0
        return if (sortedPackSizes.contains(size)) size else 0
    }

    fun appleProductIdForSize(size: Int): String? =
        if (sortedPackSizes.contains(size)) appleProductIdFor(size) else null

    fun googleBasePlanIdForSize(size: Int): String? =
        if (sortedPackSizes.contains(size)) googleBasePlanIdFor(size) else null

    fun replacementDirection(oldSize: Int, newSize: Int): ReplacementDirection {
        // A size of 0 from failed parsing counts as no change, not as an upgrade or downgrade.
        if (oldSize <= 0 || newSize <= 0) return ReplacementDirection.NO_CHANGE
        return when {
            newSize > oldSize -> ReplacementDirection.UPGRADE
            newSize < oldSize -> ReplacementDirection.DOWNGRADE
            else -> ReplacementDirection.NO_CHANGE
        }
    }

    val sortedBonusCredits: List<Int> = listOf(50, 100, 250)

    val bonusProductIds: List<String> = sortedBonusCredits.map { bonusProductIdFor(it) }

    fun bonusProductIdFor(credits: Int): String = "de.be10.carbcam.bonus2.$credits"

    fun creditsFromBonusProductId(productId: String): Int {
        val suffix = productId.removePrefix("de.be10.carbcam.bonus2.")
        // "de.be10.carbcam.bonus2.250" gives 250; amounts outside sortedBonusCredits give 0.
        if (suffix == productId) return 0
        val n = suffix.toIntOrNull() ?: return 0
        return if (sortedBonusCredits.contains(n)) n else 0
    }

    fun bonusProductIdForCredits(credits: Int): String? =
        if (sortedBonusCredits.contains(credits)) bonusProductIdFor(credits) else null
}
