package de.be10.carbcam.ui.verlauf

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Stops and shuts down the text-to-speech engine when the effect is disposed.
 */
internal class TtsDisposer(
    private val ttsRef: MutableState<TextToSpeech?>,
    private val isSpeaking: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Safe calls make this a no-op if no engine exists; speech is stopped before the engine is
        // shut down.
        ttsRef.value?.stop()
        ttsRef.value?.shutdown()
        // Reset so the icon shows the speaker icon again.
        ttsRef.value = null
        isSpeaking.value = false
    }
}
