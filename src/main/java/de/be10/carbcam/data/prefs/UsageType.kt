package de.be10.carbcam.data.prefs

import de.be10.carbcam.util.I18n

/** Kind of AI call in the usage history, with the string stored in each event. */
enum class UsageType(val wire: String) {
    PHOTO("photo"),
    BG_CURVE("bg_curve");

    val label: String
        get() = when (this) {
            PHOTO -> I18n.usageTypePhoto
            BG_CURVE -> I18n.usageTypeBgCurve
        }

    companion object {
        /** Unknown strings count as photo analyses. */
        fun fromWire(wire: String): UsageType = entries.firstOrNull { it.wire == wire } ?: PHOTO
    }
}
