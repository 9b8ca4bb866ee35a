package de.be10.carbcam.ui.verlauf

/** Achsen-Daten für die Diagramme. */
private data class AxisData(
    val leftStep: Float,
    val ySteps: Int,
    val leftMax: Float,
    val rightMax: Float,
    val dualAxis: Boolean,
)
