package de.be10.carbcam.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Persists the latest local text on dispose if the user has edited it.
class DebouncedTextPersistDisposable<T>(
    private val currentTouched: State<Boolean>,
    private val currentPersist: State<(T) -> Unit>,
    private val currentLocal: State<T>,
) : DisposableEffectResult {
    /**
     * Persist runs only after an edit. State holders let dispose see the latest callback and text.
     */
    override fun dispose() {
        if (currentTouched.value) currentPersist.value(currentLocal.value)
    }
}
