package de.be10.carbcam.shared.util

/** Zeitfenster für die Chart/Stats-UI. `days = null` = ALL. */
enum class StatsRange(val key: String, val days: Int?) {
    TODAY("today", 1),
    LAST_7D("7d", 7),
    LAST_30D("30d", 30),
    LAST_90D("90d", 90),
    LAST_1Y("1y", 365),
    ALL("all", null);

    /** Compare geht bis 90d. */
    val supportsCompare: Boolean get() = this == TODAY || this == LAST_7D || this == LAST_30D || this == LAST_90D

    companion object {
        /**
         * Any key not listed, including an empty string, falls back to LAST_30D.
         */
        fun fromKey(k: String): StatsRange = entries.firstOrNull { it.key == k } ?: LAST_30D
    }
}
