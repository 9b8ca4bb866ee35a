package de.be10.carbcam.util

import android.content.Context
import android.speech.tts.TextToSpeech

/** The one text-to-speech engine that reads BG analyses aloud; created on first use. */
class BgAnalysisTts private constructor(context: Context) {

    private val tts = TextToSpeech(context.applicationContext) { }

    fun stop() {
        tts.stop()
    }

    companion object {
        @Volatile private var instance: BgAnalysisTts? = null

        fun shared(context: Context): BgAnalysisTts =
            instance ?: synchronized(this) { instance ?: BgAnalysisTts(context).also { instance = it } }
    }
}
