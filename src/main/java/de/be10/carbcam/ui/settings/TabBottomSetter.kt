/*
 * Wraps SettingsViewModel.setTabBottom as a (Boolean) -> Unit for passing as a callback.
 */
package de.be10.carbcam.ui.settings

import de.be10.carbcam.viewmodel.SettingsViewModel

private class TabBottomSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setTabBottom(value)
    }
}
