/*
 * Destroys a speech recognizer when the Compose disposable effect returning this object leaves
 * composition.
 */
package de.be10.carbcam.ui.scan

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class RecognizerDisposer(
    private val scope: DisposableEffectScope,
    private val recognizer: SpeechRecognizer?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null recognizer is skipped, and any exception from destroy is swallowed so disposal
        // never throws.
        runCatching { recognizer?.destroy() }
    }
}
