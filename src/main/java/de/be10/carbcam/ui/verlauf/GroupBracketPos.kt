package de.be10.carbcam.ui.verlauf

/** Position eines Eintrags innerhalb seiner Gruppe. */
internal enum class GroupBracketPos {
    /** Einziger Eintrag der Gruppe. */
    Full,
    /** Oberster Eintrag. */
    Top,
    /** Mittlerer Eintrag. */
    Middle,
    /** Letzter Eintrag. */
    Bottom,
}
