package de.be10.carbcam.ui.scan

import android.content.Context
import android.net.Uri

import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.util.ImageResize

/**
 * Qualitäts-Check direkt nach Kamera-Aufnahme.
 *
 * Zeigt einen gelieferten Hinweis als Warn-Toast.
 */
internal suspend fun checkCaptureQuality(context: Context, uri: Uri, app: CarbCamApp) {
    // A null result means no issue; only a returned hint raises a warning toast.
    ImageResize.checkQuality(context, uri)?.let { hint ->
        app.container.toastBus.warn(hint)
    }
}
