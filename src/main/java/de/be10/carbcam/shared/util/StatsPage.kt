package de.be10.carbcam.shared.util

/** Unter-Tabs der Diagramm-Ansicht; unbekannter Index fällt auf OVERVIEW zurück. */
enum class StatsPage(val key: String, val index: Int) {
    OVERVIEW("overview", 0),
    NUTRIENTS("nutrients", 1),
    TIMELINE("timeline", 2),
    INSIGHTS("insights", 3);

    companion object {
        /**
         * Matches on the index property rather than ordinal; any unlisted index yields OVERVIEW.
         */
        fun fromIndex(i: Int): StatsPage = entries.firstOrNull { it.index == i } ?: OVERVIEW
    }
}
