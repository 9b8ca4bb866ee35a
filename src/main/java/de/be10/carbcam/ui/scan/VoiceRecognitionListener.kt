/*
 * Feeds speech recognizer callbacks into Compose state: a 0..1 input level, the latest recognized
 * text, and a dialog flag that closes on error.
 */
package de.be10.carbcam.ui.scan

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

internal class VoiceRecognitionListener(
    private val level: MutableState<Float>,
    private val dialogOpen: MutableState<Boolean>,
    private val partial: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) {
        // Maps -2..10 dB linearly onto 0..1 and clamps values outside that range; for example, 4
        // dB gives (4+2)/12 = 0.5.
        val normalized = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        setVoiceLevel(level, normalized)
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    /**
     * Any error closes the dialog and resets the level to zero, but leaves the text as it is.
     */
    override fun onError(error: Int) {
        setDialogOpen(dialogOpen, false)
        setVoiceLevel(level, 0f)
    }

    override fun onResults(results: Bundle?) {
        // Uses only the first hypothesis, trimmed; a missing or blank result keeps the previous
        // text.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
        if (!text.isNullOrEmpty()) setPartialText(partial, text)
    }

    /**
     * Partial and final results write the same state, so the latest non-empty text wins.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
        if (!text.isNullOrEmpty()) setPartialText(partial, text)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}

private fun setVoiceLevel(level: MutableState<Float>, value: Float) { level.value = value }

private fun setDialogOpen(dialogOpen: MutableState<Boolean>, open: Boolean) { dialogOpen.value = open }

private fun setPartialText(partial: MutableState<String>, text: String) { partial.value = text }
