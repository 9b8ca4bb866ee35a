/*
 * Stops the shared BgAnalysisTts playback for ctx when the owning DisposableEffect is disposed.
 */
package de.be10.carbcam.ui.verlauf

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import de.be10.carbcam.util.BgAnalysisTts

class BgAnalysisDisposable(
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        BgAnalysisTts.shared(ctx).stop()
    }
}
