package de.be10.carbcam.ui.components

import androidx.compose.ui.graphics.Color

import kotlin.Pair

/** Inhalt eines Behandlungs-Detail-Popups. */
private data class TreatmentPopupData(
    val title: String,
    val color: Color,
    val lines: List<Pair<String, String>>,
)
