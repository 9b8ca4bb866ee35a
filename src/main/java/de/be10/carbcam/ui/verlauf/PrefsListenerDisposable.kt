/*
 * Unregisters a SharedPreferences change listener when a Compose DisposableEffect leaves
 * composition, so that same listener instance stops receiving preference updates afterwards.
 */
package de.be10.carbcam.ui.verlauf

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

private class PrefsListenerDisposable(
    private val barTogglePrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        barTogglePrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
