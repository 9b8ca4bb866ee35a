/*
 * Bundles one meal's glucose points with its label, colour, optional bolus and carb markers, and
 * absorption settings.
 */
package de.be10.carbcam.ui.components

import androidx.compose.ui.graphics.Color
import de.be10.carbcam.viewmodel.VerlaufViewModel

/**
 * Unset marker lists default to empty, carbs to 0 and other absorption values to null.
 */
data class CompareSeries(
    val mealId: String,
    val label: String,
    val color: Color,
    val points: List<VerlaufViewModel.BgPoint>,
    val boluses: List<VerlaufViewModel.BolusMarker> = emptyList(),
    val carbsExtra: List<VerlaufViewModel.CarbMarker> = emptyList(),
    val absorptionCarbsG: Int = 0,
    val absorptionGi: Int? = null,
    val absorptionFpeG: Int? = null,
    val absorptionFpeDelayMin: Int? = null,
)
