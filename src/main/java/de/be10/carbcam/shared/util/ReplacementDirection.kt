/*
 * Three directions: UPGRADE, DOWNGRADE and NO_CHANGE, with no further behaviour attached.
 */
package de.be10.carbcam.shared.util

enum class ReplacementDirection {
    UPGRADE, DOWNGRADE, NO_CHANGE
}
