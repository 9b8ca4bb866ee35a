/*
 * Wraps whichever chart marker was tapped, carb, bolus or TBR, in one sealed type so a `when` can
 * cover every case.
 */
package de.be10.carbcam.ui.components

import de.be10.carbcam.viewmodel.VerlaufViewModel

/**
 * Identifiziert welcher Marker getappt wurde.
 */
sealed class TreatmentTap {
    data class Carb(val marker: VerlaufViewModel.CarbMarker) : TreatmentTap()
    data class Bolus(val marker: VerlaufViewModel.BolusMarker) : TreatmentTap()
    data class Tbr(val marker: VerlaufViewModel.TbrMarker) : TreatmentTap()
}
