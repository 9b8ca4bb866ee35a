/*
 * Callable of type (Boolean) -> Unit that passes the given flag straight to setUseTenBe on the
 * view model.
 */
package de.be10.carbcam.ui.settings

import de.be10.carbcam.viewmodel.SettingsViewModel

internal class NightscoutTenBeSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setUseTenBe(enabled) }
}
