package de.be10.carbcam.shared.util

/** Granularität der x-Achse des Charts. */
enum class StatsZoomLevel { HOUR, YEAR, QUARTER, MONTH, WEEK }
