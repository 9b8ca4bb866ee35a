/*
 * Wraps the view model's proAnalyse setter as a plain Boolean callback and forwards each toggle
 * value unchanged.
 */
package de.be10.carbcam.ui.settings

import de.be10.carbcam.viewmodel.SettingsViewModel

/**
 * Delegiert den Refine-Modell-Toggle an `model.setProAnalyse`.
 */
internal class ProAnalyseSetter(
    private val model: SettingsViewModel,
) : (Boolean) -> Unit {
    @Suppress("RedundantSuspendModifier")
    override fun invoke(v: Boolean) {
        model.setProAnalyse(v)
    }
}
