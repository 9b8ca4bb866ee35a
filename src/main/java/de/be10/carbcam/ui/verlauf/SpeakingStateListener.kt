/*
 * Mirrors text-to-speech progress into Compose state: start sets isSpeaking true, while done or
 * error sets it false, so observing UI recomposes.
 */
package de.be10.carbcam.ui.verlauf

import android.speech.tts.UtteranceProgressListener

import androidx.compose.runtime.MutableState

internal class SpeakingStateListener(
    private val isSpeaking: MutableState<Boolean>,
) : UtteranceProgressListener() {
    override fun onStart(id: String)              { isSpeaking.value = true }
    override fun onDone(id: String)               { isSpeaking.value = false }
    @Deprecated("legacy") override fun onError(id: String) { isSpeaking.value = false }
}
